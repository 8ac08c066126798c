/*
 * Immutable chat row: direction, kind, text and optional image, defaulting to an incoming plain
 * message.
 */
package ru.altavan.app.ui.main.fullRegistration

data class ChatMessage(
    val index: Int,
    val direction: MessageDirection = MessageDirection.Incoming,
    val type: MessageType = MessageType.Message,
    val message: CharSequence = "",
    val imageUrl: String? = null
)
