/*
 * Declares push token registration as a deferred Rx Completable.
 */
package ru.altavan.app.data.repository

import io.reactivex.Completable

interface PushNotificationRepository {

    fun registerPushToken(token: String?): Completable
}
