/*
 * Declares the dialog calls the presenter makes. The interface-level AddToEndSingle strategy has
 * Moxy keep the latest call of each kind and replay it to a view that attaches later.
 */
package ru.altavan.app.ui.depositUpgrade

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.PackagesResponseData
import ru.altavan.app.ui.base.BaseDialogView

@StateStrategyType(value = AddToEndSingleStrategy::class)
interface DepositUpgradeView : BaseDialogView {
    fun close()

    fun showDepositInfo(deposit: PackagesResponseData)

    fun showNoDepositError()

    fun showCards(cards: List<CardsResponse>)

    fun showAttachCardButton()

    fun activatePayButton()

    fun showPaySuccess()
}
