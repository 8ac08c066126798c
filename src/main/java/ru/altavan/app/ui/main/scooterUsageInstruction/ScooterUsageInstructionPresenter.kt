/*
 * Holds the tutorial's current step and moves it one place forward or back in a fixed order. Each
 * change is pushed to the view through Moxy's viewState. Assigning currentStep is the only way the
 * step changes, and its setter is what makes the view redraw.
 */
package ru.altavan.app.ui.main.scooterUsageInstruction

import moxy.InjectViewState

import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.ui.base.BasePresenter
import ru.altavan.app.ui.main.scooterUsageInstruction.ScooterUsageInstructionView.InstructionStep

@InjectViewState
class ScooterUsageInstructionPresenter(
        analyticService: AnalyticService
) : BasePresenter<ScooterUsageInstructionView>(analyticService) {

    /**
     * The setter calls setStep on every assignment, even when the value is unchanged. The initial
     * value does not go through the setter.
     */
    var currentStep: InstructionStep = InstructionStep.Beginning
        set(value) {
            field = value
            viewState.setStep(field)
        }

    override fun onFirstViewAttach() {
        // Assigning here, rather than relying on the initializer, makes the setter send the first
        // step to the view.
        currentStep = InstructionStep.Beginning
    }

    fun onNextButtonClick() {
        when (currentStep) {
            InstructionStep.Beginning -> currentStep = InstructionStep.Preparation
            InstructionStep.Preparation -> currentStep = InstructionStep.Acceleration
            InstructionStep.Acceleration -> currentStep = InstructionStep.Deceleration
            InstructionStep.Deceleration -> currentStep = InstructionStep.OvercomingObstacles
            InstructionStep.OvercomingObstacles -> currentStep = InstructionStep.RentFinishing
            // Past the last step, next closes the screen and leaves currentStep unchanged.
            InstructionStep.RentFinishing -> viewState.closeScreen()
        }
    }

    fun onBackButtonClick() {
        // Each step goes back to the one before it. On Beginning the else branch does nothing, so
        // the screen stays open.
        when (currentStep) {
            InstructionStep.Preparation -> currentStep = InstructionStep.Beginning
            InstructionStep.Acceleration -> currentStep = InstructionStep.Preparation
            InstructionStep.Deceleration -> currentStep = InstructionStep.Acceleration
            InstructionStep.OvercomingObstacles -> currentStep = InstructionStep.Deceleration
            InstructionStep.RentFinishing -> currentStep = InstructionStep.OvercomingObstacles
            else -> {}
        }
    }

    /**
     * Resends the step without changing it; the activity calls this on resume.
     */
    fun onStepRepeat() {
        viewState.setStep(currentStep)
    }
}
