/*
 * Implements the profile repository by calling a profile service client built through ApiFactory
 * for each request. Fetching the profile first waits for the user token, then stores the received
 * profile locally before emitting it. The three photo uploads share one endpoint and differ only
 * in the PhotoType sent with the image. Device info combines the current location, a unique id and
 * Build fields into one request body.
 */
package ru.altavan.app.data.repository

import android.os.Build

import io.reactivex.Completable
import io.reactivex.Single

import java.util.Date

import ru.altavan.app.data.api.ApiFactory
import ru.altavan.app.data.api.model.DeviceInfoRequestBody
import ru.altavan.app.data.api.model.PassportPhotoRequestBody
import ru.altavan.app.data.api.model.PhotoType
import ru.altavan.app.data.api.model.ProfileEmailRequestBody
import ru.altavan.app.data.api.model.ProfileRequestBody
import ru.altavan.app.data.api.model.ProfileResponse
import ru.altavan.app.data.api.service.BikesharingProfileService
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl
import ru.altavan.app.data.token.TokenManagerProvider
import ru.altavan.app.utils.UniqueIdUtil

class ProfileRepositoryImpl : ProfileRepository {

    override fun getProfile(): Single<ProfileResponse> =
        TokenManagerProvider.getInstance()
            .getUserToken()
            .flatMap {
                ApiFactory.getRetrofit(BikesharingProfileService::class.java).getProfile()
            }.map {
                // The profile is stored before the same object reaches subscribers, and a failed
                // request stores nothing.
                it.apply {
                    StorageSplashRepositoryHawkImpl.putProfile(this)
                }
            }

    override fun saveProfile(
        email: String,
        fullname: String,
        dateOfBirth: Date?,
        avatarBase64: String
    ): Completable = ApiFactory.getRetrofit(BikesharingProfileService::class.java).saveProfile(
        ProfileRequestBody(
            email,
            fullname,
            dateOfBirth,
            avatarBase64
        )
    )

    override fun saveEmail(email: String): Completable =
        ApiFactory.getRetrofit(BikesharingProfileService::class.java)
            .saveEmail(ProfileEmailRequestBody(email))

    override fun sendAgreeWithTermOfUse(): Completable =
        ApiFactory.getRetrofit(BikesharingProfileService::class.java).agreeWithTermOfUse()

    /**
     * Main passport page goes as PassportScan1, the registration page below as PassportScan2 and
     * the selfie as Selfie, all through sendPassportPhoto.
     */
    override fun sendPassportMainPagePhoto(base64Image: String): Completable =
        ApiFactory.getRetrofit(BikesharingProfileService::class.java)
            .sendPassportPhoto(
                PassportPhotoRequestBody(
                    base64Image,
                    PhotoType.PassportScan1
                )
            )

    override fun sendPassportRegistrationPagePhoto(base64Image: String): Completable =
        ApiFactory.getRetrofit(BikesharingProfileService::class.java)
            .sendPassportPhoto(
                PassportPhotoRequestBody(
                    base64Image,
                    PhotoType.PassportScan2
                )
            )

    override fun sendSelfiePhoto(selfieBase64: String): Completable =
        ApiFactory.getRetrofit(BikesharingProfileService::class.java).sendPassportPhoto(
            PassportPhotoRequestBody(
                selfieBase64,
                PhotoType.Selfie
            )
        )

    override fun sendDeviceInfo(): Completable {
        // Location, id and Build values are read when this method is called, not when the returned
        // Completable is subscribed, so the location sent is the one known at call time.
        val currentLocation = LocationRepositoryProvider
            .instance
            .getCurrentLocation()

        val uniqueID = UniqueIdUtil.getUniqueId()

        // Example: SDK level 30 becomes "30", and manufacturer X with model Y gives "X Y" on the
        // next line.
        val systemVersion = Build.VERSION.SDK_INT.toString()
        val deviceModel = Build.MANUFACTURER + " " + Build.MODEL
        val appVersion = "0.62.1 (230)"

        val latitude = currentLocation.latitude
        val longitude = currentLocation.longitude

        // The fourth parameter keeps its default value
        val deviceInfoRequestBody = DeviceInfoRequestBody(
            uniqueID,
            deviceModel,
            systemVersion,
            appVersion = appVersion,
            lat = latitude,
            lng = longitude
        )

        return ApiFactory.getRetrofit(BikesharingProfileService::class.java)
            .sendDeviceInfo(deviceInfoRequestBody)
    }
}
