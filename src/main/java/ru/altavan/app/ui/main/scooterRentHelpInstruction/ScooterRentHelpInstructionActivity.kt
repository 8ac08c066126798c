/*
 * Shows a looping instruction video for unlocking a scooter, picking the clip and text by the lock
 * type passed in the intent and, for a code lock, filling four digit views from the passed code.
 * onCreate reads the extras and then asks the presenter to show the step. The presenter answers
 * through the view state with setStep. Both the OK button and the back press go through the
 * presenter to closeScreen, which finishes with RESULT_OK.
 */
package ru.altavan.app.ui.main.scooterRentHelpInstruction

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView

import kotlinx.android.synthetic.main.activity_scooter_rent_help_instruction.*

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.altavan.app.R
import ru.altavan.app.data.api.model.LockType
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.ui.base.BaseActivity

class ScooterRentHelpInstructionActivity : BaseActivity(),
	ScooterRentHelpInstructionView {

	/**
	 * Intent extra keys: LOCK_TYPE carries a serializable LockType and EXTRA_LOCK_CODE carries the
	 * code string.
	 */
	companion object {
		const val EXTRA_LOCK_CODE: String = "extra_lock_code"
		const val LOCK_TYPE: String = "lock_type"
	}

	private lateinit var lockType: LockType
	private var lockCode: String = ""

	@InjectPresenter
	lateinit var presenter: ScooterRentHelpInstructionPresenter

	@ProvidePresenter
	fun providePresenter(): ScooterRentHelpInstructionPresenter =
			ScooterRentHelpInstructionPresenter(AnalyticServiceProvider.instance)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_scooter_rent_help_instruction)

		// These are read before onStartShow, because setStep branches on lockType and would
		// otherwise touch the lateinit before it is set.
		lockType = intent.extras?.getSerializable(LOCK_TYPE) as LockType
		lockCode = intent.extras?.getString(EXTRA_LOCK_CODE, "").toString()

		// Each image child the switcher creates is full-size, center-cropped and drawn on black.
		findViewById<ImageSwitcher>(R.id.instructionView)!!.setFactory {
			ImageView(this).apply {
				scaleType = ImageView.ScaleType.CENTER_CROP
				layoutParams = FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
				)
				setBackgroundColor(Color.BLACK)
			}
		}

		// setStep goes through the view state, so if no view is attached yet the command is queued
		// and delivered once one attaches.
		presenter.onStartShow()

		findViewById<Button>(R.id.okButton)!!.setOnClickListener {
			presenter.onNextButtonClick()
		}
	}

	override fun onResume() {
		super.onResume()
		// Paired with suspend in onPause, so playback is stopped while the screen is hidden and
		// picked up again on return.
		videoInstructionView.resume()
	}

	override fun onPause() {
		videoInstructionView.suspend()
		super.onPause()
	}

	override fun onBackPressed() {
		presenter.onBackButtonClick()
	}

	override fun setStep() {
		videoInstructionView.visibility = View.VISIBLE
		instructionStepTitleTextView.text = resources.getString(R.string.title_unlock_text)
		okButton.isEnabled = true
		// Restarting on completion makes the clip loop until the screen closes.
		videoInstructionView.setOnCompletionListener {
			videoInstructionView.start()
		}
		when (lockType) {
			LockType.Electro -> {
				instructionStepTextView.text = resources.getString(R.string.describe_unlock_text)
				lockCodeBackground.visibility = View.GONE
				lockCodeDigit1.visibility = View.GONE
				lockCodeDigit2.visibility = View.GONE
				lockCodeDigit3.visibility = View.GONE
				lockCodeDigit4.visibility = View.GONE
				videoInstructionView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.open_electric))
			}
			LockType.Code -> {
				instructionStepTextView.text = resources.getString(R.string.scooter_lock_code_hint)
				if (lockCode.isNotEmpty()) {
					// Each character goes to its own view; for example, code "4071" shows 4, 0, 7
					// and 1.
					lockCodeDigit1.text = lockCode[0].toString()
					lockCodeDigit2.text = lockCode[1].toString()
					lockCodeDigit3.text = lockCode[2].toString()
					lockCodeDigit4.text = lockCode[3].toString()
				}
				videoInstructionView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.open_code))
			}
			else -> {
			}
		}
		// For lock types other than Electro and Code, no video source is set before this start.
		videoInstructionView.start()
	}

	override fun closeScreen() {
		setResult(Activity.RESULT_OK)
		finish()
	}
}
