/*
 * Completion action for push-token registration: once the server accepts the token, it clears the
 * stored flag, so later subscribeToMessages calls skip registering.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Action
import ru.altavan.app.data.storage.StorageRepositoryImpl

internal object MapPresenterSubscribeToMessagesCompleteAction : Action {
    override fun run() {
        StorageRepositoryImpl.putNeedUpdateNotificationToken(false)
    }
}
