/*
 * A single Retrofit call that registers a push token body under the password token. The
 * Completable reports only success or failure.
 */
package ru.altavan.app.data.api.service

import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import ru.altavan.app.data.api.model.PushTokenBody

interface BikesharingPushNotificationService {

    @POST("Fcm/token")
    @Headers("TokenNeeded: password")
    fun registerToken(@Body pushTokenModel: PushTokenBody):Completable

}
