/*
 * Declares the screen contract for a list of user requests, whose list command Moxy keeps and
 * replays under AddToEndSingleStrategy.
 */
package ru.altavan.app.ui.main.userRequests

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.data.api.model.UserEntries
import ru.altavan.app.ui.base.BaseView

@StateStrategyType(AddToEndSingleStrategy::class)
interface UserRequestsView : BaseView {

    fun showUserRequests(requests: List<UserEntries>)

    enum class State {
        NEW, ENQUIRY, REVIEW, RESOLVED, CLOSED
    }
}
