/*
 * Registers a push token with the push-notification service, paired with the device id from
 * UniqueIdUtil. The Retrofit service is only fetched when a token is present.
 */
package ru.altavan.app.data.repository

import io.reactivex.Completable
import ru.altavan.app.data.api.ApiFactory
import ru.altavan.app.data.api.model.PushTokenBody
import ru.altavan.app.data.api.service.BikesharingPushNotificationService
import ru.altavan.app.utils.UniqueIdUtil

class PushNotificationRepositoryImpl: PushNotificationRepository {

    override fun registerPushToken(token: String?): Completable =
        if (token == null) {
            // With a null token, the Completable neither completes nor errors, so any subscriber
            // waits indefinitely rather than failing.
            Completable.never()
        } else {
            val service = ApiFactory.getRetrofit(BikesharingPushNotificationService::class.java)
            service.registerToken(PushTokenBody(UniqueIdUtil.getUniqueId(), token))
        }

}
