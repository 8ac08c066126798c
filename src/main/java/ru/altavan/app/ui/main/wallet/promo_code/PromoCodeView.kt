/*
 * Declares the promo-code screen's view contract: it adds only the success callback to BaseView,
 * and its commands default to AddToEndSingleStrategy.
 */
package ru.altavan.app.ui.main.wallet.promo_code

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.ui.base.BaseView

@StateStrategyType(AddToEndSingleStrategy::class)
interface PromoCodeView : BaseView {
    fun onBackToMyWallet(bonus: String)
}
