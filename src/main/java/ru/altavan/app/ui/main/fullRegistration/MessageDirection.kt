/*
 * Whether a chat message is Outgoing or Incoming, with two values only.
 */
package ru.altavan.app.ui.main.fullRegistration

enum class MessageDirection {
    Outgoing, Incoming
}
