/*
 * Declares the card-screen calls on top of BaseView. The interface-level AddToEndSingleStrategy
 * makes the state keep the latest deleteCardSuccess and showBindingCards for replay.
 */
package ru.altavan.app.ui.main.wallet.fragment.binding_cards

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.ui.base.BaseView

@StateStrategyType(AddToEndSingleStrategy::class)
interface BindingCardsView : BaseView {
    fun deleteCardSuccess()
    fun showBindingCards(cardsResponse: List<CardsResponse>)
}
