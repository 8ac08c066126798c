/*
 * Kinds of chat entry: Message, Error or Loading, three values.
 */
package ru.altavan.app.ui.main.fullRegistration

enum class MessageType {
    Message, Error, Loading
}
