/*
 * Adds a PDF-opening command to the shared view contract. The skip strategy means the command is
 * never stored for replay.
 */
package ru.altavan.app.ui.main.insurance

import java.io.File

import moxy.viewstate.strategy.SkipStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.ui.base.BaseView

interface InsuranceCaseView : BaseView {
    @StateStrategyType(SkipStrategy::class)
    fun openPdf(pdf: File)
}
