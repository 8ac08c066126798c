/*
 * Each time the Timer fires, it calls subscribeToMessages on the action's presenter, on the
 * Timer's thread.
 */
package ru.altavan.app.ui.main.map

import java.util.TimerTask

class MessagesTimerTask internal constructor(private val action: SubscribeToMessagesAction) : TimerTask() {

    override fun run() {
        action.presenter.subscribeToMessages()
    }
}
