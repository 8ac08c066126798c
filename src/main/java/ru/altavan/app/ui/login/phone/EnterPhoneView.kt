/*
 * Phone-entry screen contract: a one-shot move to the SMS-code step carrying the server's SMS
 * response, and a wrong-phone error that is never replayed.
 */
package ru.altavan.app.ui.login.phone

import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.data.api.model.SmsResponse
import ru.altavan.app.ui.base.BaseView

interface EnterPhoneView : BaseView {

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showEnterSmsCodeScreen(phone: String, smsCodeInfo: SmsResponse)

    @StateStrategyType(SkipStrategy::class)
    fun showWrongPhoneError()
}
