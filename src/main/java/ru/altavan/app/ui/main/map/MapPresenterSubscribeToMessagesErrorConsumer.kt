package ru.altavan.app.ui.main.map

import io.reactivex.functions.Consumer
import java.util.Timer
import java.util.TimerTask

/**
 * Retries the message subscription after a failure, but only while the presenter reports a network
 * connection. Every error is still passed to the presenter's error handler.
 */
internal class MapPresenterSubscribeToMessagesErrorConsumer(private val mapPresenter: MapPresenter) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        // With no connection, no retry is scheduled here, so nothing resubscribes from this path
        // until something else starts the subscription again.
        if (mapPresenter.hasNetworkConnection) {
            // Each call creates a new java.util.Timer, which owns its own background thread. The
            // delay is in milliseconds: reconnectDelay of 5000 gives a retry after 5 seconds.
            val timer = Timer()
            val task = MessagesTimerTask(SubscribeToMessagesAction(mapPresenter))
            timer.schedule(object : TimerTask() {
                override fun run() {
                    try {
                        task.run()
                    } finally {
                        timer.cancel()
                    }
                }
            }, reconnectDelay)
        }
        // Runs whether or not a retry was scheduled, so the user sees every failure, including the
        // ones that will be retried.
        mapPresenter.handleError(e)
    }
}
