/*
 * Hands out one lazily created PushNotificationRepositoryImpl, shared by every getInstance caller.
 */
package ru.altavan.app.data.repository

object PushNotificationRepositoryProvider {

    private val instance by lazy { PushNotificationRepositoryImpl() }

    fun getInstance(): PushNotificationRepository =
        instance
}
