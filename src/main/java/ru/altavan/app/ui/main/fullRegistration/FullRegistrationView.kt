/*
 * Declares the two chat updates the presenter pushes to its view, both nullable, on top of
 * BaseView, with AddToEndSingleStrategy as the default queueing strategy.
 */
package ru.altavan.app.ui.main.fullRegistration

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.data.api.model.ChatState
import ru.altavan.app.ui.base.BaseView

@StateStrategyType(value = AddToEndSingleStrategy::class)
interface FullRegistrationView: BaseView {
    abstract fun updateChatMessages(chatMessages: List<ChatMessage>?)
    abstract fun updateChatState(chatState: ChatState?)
}
