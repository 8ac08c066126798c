/*
 * Maps screen events to view commands: starting the show requests the step, and the next and back
 * buttons both close the screen.
 */
package ru.altavan.app.ui.main.scooterRentHelpInstruction

import moxy.InjectViewState

import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class ScooterRentHelpInstructionPresenter(
	analyticService: AnalyticService
) : BasePresenter<ScooterRentHelpInstructionView>(analyticService) {

	fun onStartShow() {
		viewState.setStep()
	}

	fun onNextButtonClick() {
		viewState.closeScreen()
	}

	fun onBackButtonClick() {
		viewState.closeScreen()
	}
}
