/*
 * Declares the screen contract a presenter drives to show bonus packets, linked cards, a
 * card-choice dialog and a solvency warning. Each call's Moxy strategy decides whether it is
 * replayed when a view attaches again.
 */
package ru.altavan.app.ui.main.wallet.fragment.packets

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.data.api.model.BonusesPacketsResponse
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.WalletType
import ru.altavan.app.data.repository.PaymentRepository
import ru.altavan.app.ui.base.BaseView

interface PacketsView : BaseView {

    @StateStrategyType(value = AddToEndSingleStrategy::class)
    fun showBonusesPackets(bonusesPackets: List<BonusesPacketsResponse>)
    @StateStrategyType(value = AddToEndSingleStrategy::class)
    fun showBindingCards(cardsResponse: List<CardsResponse>)

    /**
     * Skipped, so a recreated screen never reopens this dialog on its own.
     */
    @StateStrategyType(value = SkipStrategy::class)
    fun showCardSelectorDialog(packageId: String, packageCost: Double, walletType: WalletType)

    @StateStrategyType(value = AddToEndSingleStrategy::class)
    fun showAttentionDialog(status: PaymentRepository.SolvencyStatus)
}
