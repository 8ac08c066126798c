/*
 * Declares the calls a presenter makes to show wallet data, start a 3-D Secure step and open
 * dialogs; by default each call replaces any earlier queued call of the same kind and is replayed
 * to a view attached later.
 */
package ru.altavan.app.ui.main.wallet

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.data.api.model.BonusesProfileResponse
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.repository.PaymentRepository
import ru.altavan.app.ui.base.BaseView

@StateStrategyType(AddToEndSingleStrategy::class)
interface MyWalletView: BaseView {
    fun showProfile(profile: BonusesProfileResponse)
    fun run3Ds(needSecure3D: Boolean, acsUrl: String, paReq: String, md: String)
    fun showBindingCards(cardsResponse: List<CardsResponse>)
    fun putOnDeposit()
    fun postDebt()
    fun showDepositDialogInfo()
    fun showAttentionDialog(status: PaymentRepository.SolvencyStatus)
}
