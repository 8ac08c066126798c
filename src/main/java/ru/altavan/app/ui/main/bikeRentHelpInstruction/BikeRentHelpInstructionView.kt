/*
 * Declares the screen calls a presenter can make: show one of six steps, or close.
 */
package ru.altavan.app.ui.main.bikeRentHelpInstruction

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.ui.base.BaseView

/**
 * Moxy keeps only the latest call of each method and replays it to a view that attaches later.
 */
@StateStrategyType(AddToEndSingleStrategy::class)
interface BikeRentHelpInstructionView : BaseView {
    fun setStep(step: InstructionBikeStep)
    fun closeScreen()

    enum class InstructionBikeStep {
        Beginning,
        Preparation,
        Acceleration,
        Deceleration,
        OvercomingObstacles,
        RentFinishing
    }
}
