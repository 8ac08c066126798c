package ru.altavan.app.ui.main.wallet.card_binding

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.ui.base.BaseView

/**
 * Default for these methods: only the latest call of each is kept and replayed when a view
 * attaches.
 */
@StateStrategyType(AddToEndSingleStrategy::class)
interface CardBindingView : BaseView {
    /**
     * Get form model from ACS server for getting authorization.
     */
    fun run3Ds(needSecure3D: Boolean, acsUrl: String, paReq: String, md: String)

    /**
     * Called when the card binding has been completed.
     */
    fun cardBindingComplete(needUpdateDeposit: Boolean)

    /**
     *  Show when card register with problem
     */
    fun showCardError(message: String)
}
