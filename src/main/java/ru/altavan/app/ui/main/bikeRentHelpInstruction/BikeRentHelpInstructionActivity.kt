/*
 * Shows a step-by-step help screen in which each step plays a looping raw-resource video, sets a
 * title and subtitle, and marks a page in stepIndicator. The activity keeps no step of its own.
 * Next and Back clicks go to BikeRentHelpInstructionPresenter, which picks the step and calls
 * setStep or closeScreen back. onResume asks the presenter to re-send the current step, so the
 * video is reloaded when the screen returns, and onPause suspends playback.
 */
package ru.altavan.app.ui.main.bikeRentHelpInstruction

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

class BikeRentHelpInstructionActivity : BaseActivity(), BikeRentHelpInstructionView {

    @InjectPresenter
    lateinit var presenter: BikeRentHelpInstructionPresenter

    /**
     * Holds the label read from the layout in onCreate. setStep restores it on every call because
     * only the RentFinishing step replaces it.
     */
    private lateinit var defaultNextButtonText: CharSequence

    /**
     * Moxy calls this through the presenter binder to build the presenter, passing it
     * AnalyticServiceProvider.instance.
     */
    @ProvidePresenter
    fun providePresenter() = BikeRentHelpInstructionPresenter(AnalyticServiceProvider.instance)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scooter_usage_instruction)
        // This must run after setContentView, because nextButton is only reachable once the layout
        // is inflated.
        defaultNextButtonText = nextButton.text
        // Each child that instructionView creates is a full-size, center-cropped ImageView with a
        // black background.
        instructionView.setFactory {
            ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Color.BLACK)
            }
        }

        nextButton.setOnClickListener {
            presenter.onNextButtonClick()
        }

        // There is one indicator page per InstructionBikeStep value, and setStep selects pages 0
        // to 5, one per branch.
        stepIndicator.setPagesCount(BikeRentHelpInstructionView.InstructionBikeStep.values().size)
    }

    override fun onResume() {
        super.onResume()
        // Re-sending the current step reloads its video from the start and resets the texts and
        // the button before playback resumes.
        presenter.onStepRepeat()
        videoInstructionView.resume()
    }

    override fun onPause() {
        // Playback is suspended before super.onPause, and onResume pairs this with resume after
        // the step is re-sent.
        videoInstructionView.suspend()
        super.onPause()
    }

    /**
     * super is not called, so Back never closes the screen by itself. The presenter either steps
     * back or, on Beginning, does nothing.
     */
    override fun onBackPressed() {
        presenter.onBackButtonClick()
    }

    override fun setStep(step: BikeRentHelpInstructionView.InstructionBikeStep) {
        // For example, going Back from RentFinishing, where the label is the lets-go string, to
        // OvercomingObstacles restores the original label here.
        nextButton.text = defaultNextButtonText
        when (step) {
            BikeRentHelpInstructionView.InstructionBikeStep.Beginning -> {
                videoInstructionView.visibility = View.VISIBLE
                nextButton.isEnabled = true
                // When the clip ends, the button is enabled and the clip starts again, so each
                // step's video loops. Every setStep call replaces this listener.
                videoInstructionView.setOnCompletionListener {
                    nextButton.isEnabled = true
                    videoInstructionView.start()
                }

                videoInstructionView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.scooter_rent_help_video1))
                videoInstructionView.start()

                instructionStepTitleTextView.text = getString(R.string.bike_help_title_step1)
                instructionStepTextView.text = getString(R.string.bike_help_subtitle_step1)

                // Pages are zero-based, so Beginning selects 0 and RentFinishing selects 5.
                stepIndicator.onPageSelected(0)
            }
            BikeRentHelpInstructionView.InstructionBikeStep.Preparation -> {
                videoInstructionView.visibility = View.VISIBLE
                nextButton.isEnabled = true
                videoInstructionView.setOnCompletionListener {
                    nextButton.isEnabled = true
                    videoInstructionView.start()
                }

                videoInstructionView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.scooter_rent_help_video2))
                videoInstructionView.start()

                instructionStepTitleTextView.text = getString(R.string.bike_help_title_step2)
                instructionStepTextView.text = getString(R.string.bike_help_subtitle_step2)

                stepIndicator.onPageSelected(1)
            }
            BikeRentHelpInstructionView.InstructionBikeStep.Acceleration -> {
                videoInstructionView.visibility = View.VISIBLE
                nextButton.isEnabled = true
                videoInstructionView.setOnCompletionListener {
                    nextButton.isEnabled = true
                    videoInstructionView.start()
                }

                videoInstructionView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.scooter_rent_help_video3))
                videoInstructionView.start()

                instructionStepTitleTextView.text = getString(R.string.bike_help_title_step3)
                instructionStepTextView.text = getString(R.string.bike_help_subtitle_step3)

                stepIndicator.onPageSelected(2)
            }
            BikeRentHelpInstructionView.InstructionBikeStep.Deceleration -> {
                videoInstructionView.visibility = View.VISIBLE
                nextButton.isEnabled = true
                videoInstructionView.setOnCompletionListener {
                    nextButton.isEnabled = true
                    videoInstructionView.start()
                }

                videoInstructionView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.scooter_rent_help_video4))
                videoInstructionView.start()

                instructionStepTitleTextView.text = getString(R.string.bike_help_title_step4)
                instructionStepTextView.text = getString(R.string.bike_help_subtitle_step4)

                stepIndicator.onPageSelected(3)
            }
            BikeRentHelpInstructionView.InstructionBikeStep.OvercomingObstacles -> {
                videoInstructionView.visibility = View.VISIBLE
                nextButton.isEnabled = true
                videoInstructionView.setOnCompletionListener {
                    nextButton.isEnabled = true
                    videoInstructionView.start()
                }

                videoInstructionView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.scooter_rent_help_video5))
                videoInstructionView.start()

                instructionStepTitleTextView.text = getString(R.string.bike_help_title_step5)
                instructionStepTextView.text = getString(R.string.bike_help_subtitle_step5)

                stepIndicator.onPageSelected(4)
            }
            BikeRentHelpInstructionView.InstructionBikeStep.RentFinishing -> {
                videoInstructionView.visibility = View.VISIBLE
                nextButton.isEnabled = true
                videoInstructionView.setOnCompletionListener {
                    nextButton.isEnabled = true
                    videoInstructionView.start()
                }

                videoInstructionView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.scooter_rent_help_video6))
                videoInstructionView.start()

                instructionStepTitleTextView.text = getString(R.string.bike_help_title_step6)
                instructionStepTextView.text = getString(R.string.bike_help_subtitle_step6)

                // Only the last step relabels Next, and the presenter closes the screen on the
                // following click.
                nextButton.text = getString(R.string.scooter_usage_instruction_lets_go_button_label)

                stepIndicator.onPageSelected(5)
            }
        }
    }

    /**
     * The presenter calls this when Next is pressed on RentFinishing.
     */
    override fun closeScreen() {
        finish()
    }

}
