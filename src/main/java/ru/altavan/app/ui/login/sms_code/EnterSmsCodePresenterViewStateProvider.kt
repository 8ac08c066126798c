/*
 * Supplies EnterSmsCodeView$$State, the view state that relays this presenter's commands to the
 * view.
 */
package ru.altavan.app.ui.login.sms_code

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `EnterSmsCodePresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `EnterSmsCodeView$$State`();
}
