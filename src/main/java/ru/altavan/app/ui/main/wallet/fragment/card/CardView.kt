package ru.altavan.app.ui.main.wallet.fragment.card

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.data.api.model.WalletType
import ru.altavan.app.ui.base.BaseView

/**
 * showSuccess has no annotation of its own, so it uses this interface-level AddToEndSingle
 * strategy.
 */
@StateStrategyType(AddToEndSingleStrategy::class)
interface CardView : BaseView {

    fun showSuccess(walletType: WalletType)
}
