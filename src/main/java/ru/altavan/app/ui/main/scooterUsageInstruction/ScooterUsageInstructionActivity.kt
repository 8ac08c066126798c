/*
 * Runs a six-step tutorial screen for riding a scooter. A Moxy presenter owns the current step,
 * and this activity only draws the step it is told to show. Clicks on the next button and the back
 * key go to the presenter, which answers through setStep or closeScreen. Each step plays a looping
 * raw video, sets a title and a body text, and moves the page indicator. The lifecycle hooks
 * suspend the video on pause and ask the presenter to resend the step on resume.
 */
package ru.altavan.app.ui.main.scooterUsageInstruction

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import kotlinx.android.synthetic.main.activity_scooter_usage_instruction.*

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.altavan.app.R
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.scooterUsageInstruction.ScooterUsageInstructionView.InstructionStep

class ScooterUsageInstructionActivity : BaseActivity(), ScooterUsageInstructionView {

    @InjectPresenter
    lateinit var presenter: ScooterUsageInstructionPresenter

    /**
     * The next button's label from the layout, captured in onCreate before any step changes it.
     * setStep restores it first, so the final step's own label does not stay after the user goes
     * back.
     */
    private lateinit var defaultNextButtonText: CharSequence

    /**
     * Moxy calls this to build the presenter instead of a no-argument constructor, so the
     * analytics service can be passed in.
     */
    @ProvidePresenter
    fun providePresenter(): ScooterUsageInstructionPresenter {
        return ScooterUsageInstructionPresenter(AnalyticServiceProvider.instance)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scooter_usage_instruction)
        // Must run after setContentView and before the first setStep call, because setStep reads
        // this lateinit value.
        defaultNextButtonText = nextButton.text
        // Every view this factory returns is a full-size, center-cropped image on a black
        // background.
        instructionView.setFactory {
            val imageView = ImageView(this)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            imageView.setBackgroundColor(Color.BLACK)
            return@setFactory imageView
        }

        nextButton.setOnClickListener { presenter.onNextButtonClick() }
        // The page count comes from the enum size, but setStep uses fixed indices 0 to 5, so
        // adding a step means updating both.
        stepIndicator.setPagesCount(InstructionStep.values().size)
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the current step, which sets the video URI again and starts the clip from its
        // beginning. It then resumes the video view that onPause suspended.
        presenter.onStepRepeat()
        videoInstructionView.resume()
    }

    override fun onPause() {
        // Suspends playback before the superclass pause runs.
        videoInstructionView.suspend()
        super.onPause()
    }

    /**
     * Back never reaches the default handling, so it cannot close the screen. The presenter moves
     * one step back, and on the first step nothing happens.
     */
    override fun onBackPressed() {
        presenter.onBackButtonClick()
    }

    /**
     * Draws one step sent by the presenter. It resets the button label, shows the video view,
     * enables next, installs a completion listener, and loads the step's raw video through an
     * android.resource URI built from the package name and resource id. It then starts the video,
     * sets the title and text, and selects the indicator page. The branches differ only in the
     * clip, the strings and the page index.
     */
    override fun setStep(step: InstructionStep) {
        nextButton.text = defaultNextButtonText
        when (step) {
            InstructionStep.Beginning -> {
                videoInstructionView.visibility = View.VISIBLE
                nextButton.isEnabled = true
                // Restarting the clip when it completes makes it loop for as long as the step is
                // shown.
                videoInstructionView.setOnCompletionListener {
                    nextButton.isEnabled = true
                    videoInstructionView.start()
                }
                videoInstructionView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.start_three))
                videoInstructionView.start()
                instructionStepTitleTextView.text = getString(R.string.scooter_usage_instruction_step_beginning_title)
                instructionStepTextView.text = getString(R.string.scooter_usage_instruction_step_beginning_text)
                stepIndicator.onPageSelected(0)
            }

            InstructionStep.Preparation -> {
                videoInstructionView.visibility = View.VISIBLE
                nextButton.isEnabled = true
                videoInstructionView.setOnCompletionListener {
                    nextButton.isEnabled = true
                    videoInstructionView.start()
                }
                videoInstructionView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.preparation))
                videoInstructionView.start()
                instructionStepTitleTextView.text = getString(R.string.scooter_usage_instruction_step_preparation_title)
                instructionStepTextView.text = getString(R.string.scooter_usage_instruction_step_preparation_text)
                stepIndicator.onPageSelected(1)
            }

            InstructionStep.Acceleration -> {
                videoInstructionView.visibility = View.VISIBLE
                nextButton.isEnabled = true
                videoInstructionView.setOnCompletionListener {
                    nextButton.isEnabled = true
                    videoInstructionView.start()
                }
                videoInstructionView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.acceleration))
                videoInstructionView.start()
                instructionStepTitleTextView.text = getString(R.string.scooter_usage_instruction_step_acceleration_title)
                instructionStepTextView.text = getString(R.string.scooter_usage_instruction_step_acceleration_text)
                stepIndicator.onPageSelected(2)
            }

            InstructionStep.Deceleration -> {
                videoInstructionView.visibility = View.VISIBLE
                nextButton.isEnabled = true
                videoInstructionView.setOnCompletionListener {
                    nextButton.isEnabled = true
                    videoInstructionView.start()
                }
                videoInstructionView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.deceleration))
                videoInstructionView.start()
                instructionStepTitleTextView.text = getString(R.string.scooter_usage_instruction_step_deceleration_title)
                instructionStepTextView.text = getString(R.string.scooter_usage_instruction_step_deceleration_text)
                stepIndicator.onPageSelected(3)
            }

            InstructionStep.OvercomingObstacles -> {
                videoInstructionView.visibility = View.VISIBLE
                nextButton.isEnabled = true
                videoInstructionView.setOnCompletionListener {
                    nextButton.isEnabled = true
                    videoInstructionView.start()
                }
                videoInstructionView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.obstacles))
                videoInstructionView.start()
                instructionStepTitleTextView.text = getString(R.string.scooter_usage_instruction_step_overcoming_obstacles_title)
                instructionStepTextView.text = getString(R.string.scooter_usage_instruction_step_overcoming_obstacles_text)
                stepIndicator.onPageSelected(4)
            }

            InstructionStep.RentFinishing -> {
                videoInstructionView.visibility = View.VISIBLE
                nextButton.isEnabled = true
                videoInstructionView.setOnCompletionListener {
                    nextButton.isEnabled = true
                    videoInstructionView.start()
                }
                videoInstructionView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.post_finaly))
                videoInstructionView.start()
                instructionStepTitleTextView.text = getString(R.string.scooter_usage_instruction_step_finishing_title)
                instructionStepTextView.text = getString(R.string.scooter_usage_instruction_step_finishing_text)
                // Only the last step replaces the button label, after the reset at the top of this
                // method. Pressing next on this step makes the presenter close the screen.
                nextButton.text = getString(R.string.scooter_usage_instruction_lets_go_button_label)
                // Index 5 is the last of the six pages.
                stepIndicator.onPageSelected(5)
            }
        }
    }

    override fun closeScreen() {
        // Called by the presenter when next is pressed on RentFinishing.
        finish()
    }
}
