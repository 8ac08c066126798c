/*
 * Returns the chat message list exactly as received, discarding the Long tick, so it can serve as
 * an RxJava BiFunction.
 */
package ru.altavan.app.domain

import io.reactivex.functions.BiFunction

import ru.altavan.app.ui.main.fullRegistration.ChatMessage

internal object KeepEmailSubmissionMessages : BiFunction<List<ChatMessage>, Long, List<ChatMessage>> {
        override fun apply(chatMessages: List<ChatMessage>, tick: Long): List<ChatMessage> {
            return chatMessages
        }
    }
