/*
 * Declares the instruction screen's commands; unless overridden, each keeps only its latest call
 * for replay.
 */
package ru.altavan.app.ui.main.scooterRentHelpInstruction

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.ui.base.BaseView

@StateStrategyType(AddToEndSingleStrategy::class)
interface ScooterRentHelpInstructionView : BaseView {

	fun setStep()

	fun closeScreen()
}
