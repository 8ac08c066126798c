/*
 * Declares profile operations: fetching the profile, saving profile fields or email, uploading
 * passport and selfie images as Base64 strings, accepting terms of use and reporting device info.
 */
package ru.altavan.app.data.repository

import io.reactivex.Completable
import io.reactivex.Single

import java.util.Date

import ru.altavan.app.data.api.model.ProfileResponse

interface ProfileRepository {

    fun getProfile(): Single<ProfileResponse>

    /**
     * Only dateOfBirth may be null.
     */
    fun saveProfile(email: String, fullname: String, dateOfBirth: Date?, avatarBase64: String): Completable

    fun saveEmail(email: String): Completable

    fun sendPassportMainPagePhoto(base64Image: String): Completable

    fun sendPassportRegistrationPagePhoto(base64Image: String): Completable

    fun sendSelfiePhoto(selfieBase64: String): Completable

    fun sendAgreeWithTermOfUse(): Completable

    fun sendDeviceInfo(): Completable
}
