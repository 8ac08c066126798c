/*
 * Declares what a scooter usage instruction screen must do: show one of six instruction steps and
 * close, with the default strategy keeping the latest call for replay.
 */
package ru.altavan.app.ui.main.scooterUsageInstruction

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.ui.base.BaseView

@StateStrategyType(AddToEndSingleStrategy::class)
interface ScooterUsageInstructionView : BaseView {

    fun setStep(step: InstructionStep)

    fun closeScreen()

    enum class InstructionStep {
        Beginning,
        Preparation,
        Acceleration,
        Deceleration,
        OvercomingObstacles,
        RentFinishing
    }
}
