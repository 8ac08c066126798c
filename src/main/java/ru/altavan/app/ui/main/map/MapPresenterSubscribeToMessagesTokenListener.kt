/*
 * Handles the Firebase instance id that subscribeToMessages requests when storage says the push
 * token needs updating, and registers that token with the push notification repository. On success
 * the complete action clears the stored flag. Any error is ignored, so the flag stays set and a
 * later subscribeToMessages tries again.
 */
package ru.altavan.app.ui.main.map

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.repository.PushNotificationRepositoryProvider

internal object MapPresenterSubscribeToMessagesTokenListener : OnSuccessListener<InstanceIdResult> {
    override fun onSuccess(result: InstanceIdResult) {
        val repository = PushNotificationRepositoryProvider.getInstance()
        repository.registerPushToken(result.token)
                .addSchedulers()
                .subscribe(
                        MapPresenterSubscribeToMessagesCompleteAction,
                        MapPresenterSubscribeToMessagesIgnoreError
                )
    }
}
