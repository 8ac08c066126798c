/*
 * Walks the user through the bike help steps as a fixed linear sequence. currentStep is the only
 * state, and its setter pushes every new value to the view through viewState.setStep, so the
 * navigation methods only assign the neighbouring step. Next on RentFinishing closes the screen
 * instead of advancing, Back on Beginning is ignored, and onStepRepeat re-sends the current step
 * unchanged.
 */
package ru.altavan.app.ui.main.bikeRentHelpInstruction

import moxy.InjectViewState

import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class BikeRentHelpInstructionPresenter(analyticService: AnalyticService) :
        BasePresenter<BikeRentHelpInstructionView>(analyticService) {

    /**
     * Assigning here runs the setter and sends Beginning to the view. The property initializer
     * below sets the field without calling setStep.
     */
    override fun onFirstViewAttach() {
        currentStep = BikeRentHelpInstructionView.InstructionBikeStep.Beginning
    }

    /**
     * Every assignment triggers setStep, even one that writes the same value again.
     */
    var currentStep = BikeRentHelpInstructionView.InstructionBikeStep.Beginning
        set(value) {
            field = value
            viewState.setStep(field)
        }

    /**
     * For example, from Acceleration the step becomes Deceleration, and the view shows page 3 with
     * the fourth video.
     */
    fun onNextButtonClick() {
        when (currentStep) {
            BikeRentHelpInstructionView.InstructionBikeStep.Beginning -> {
                currentStep = BikeRentHelpInstructionView.InstructionBikeStep.Preparation
            }
            BikeRentHelpInstructionView.InstructionBikeStep.Preparation -> {
                currentStep = BikeRentHelpInstructionView.InstructionBikeStep.Acceleration
            }
            BikeRentHelpInstructionView.InstructionBikeStep.Acceleration -> {
                currentStep = BikeRentHelpInstructionView.InstructionBikeStep.Deceleration
            }
            BikeRentHelpInstructionView.InstructionBikeStep.Deceleration -> {
                currentStep = BikeRentHelpInstructionView.InstructionBikeStep.OvercomingObstacles
            }
            BikeRentHelpInstructionView.InstructionBikeStep.OvercomingObstacles -> {
                currentStep = BikeRentHelpInstructionView.InstructionBikeStep.RentFinishing
            }
            // The step stays RentFinishing, and the view is asked to finish instead.
            BikeRentHelpInstructionView.InstructionBikeStep.RentFinishing -> {
                viewState.closeScreen()
            }
        }
    }

    fun onBackButtonClick() {
        // Back on the first step (Beginning) changes nothing and the view gets no call.
        when (currentStep) {
            BikeRentHelpInstructionView.InstructionBikeStep.Beginning -> {}
            BikeRentHelpInstructionView.InstructionBikeStep.Preparation -> {
                currentStep = BikeRentHelpInstructionView.InstructionBikeStep.Beginning
            }
            BikeRentHelpInstructionView.InstructionBikeStep.Acceleration -> {
                currentStep = BikeRentHelpInstructionView.InstructionBikeStep.Preparation
            }
            BikeRentHelpInstructionView.InstructionBikeStep.Deceleration -> {
                currentStep = BikeRentHelpInstructionView.InstructionBikeStep.Acceleration
            }
            BikeRentHelpInstructionView.InstructionBikeStep.OvercomingObstacles -> {
                currentStep = BikeRentHelpInstructionView.InstructionBikeStep.Deceleration
            }
            BikeRentHelpInstructionView.InstructionBikeStep.RentFinishing -> {
                currentStep = BikeRentHelpInstructionView.InstructionBikeStep.OvercomingObstacles
            }
        }
    }

    /**
     * The activity's onResume uses this so that a returning screen restarts the current step's
     * video.
     */
    fun onStepRepeat() {
        viewState.setStep(currentStep)
    }

}
