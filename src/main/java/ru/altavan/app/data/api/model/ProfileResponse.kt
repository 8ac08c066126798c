/*
 * Holds the profile payload that Gson builds from JSON, with nested statistics, status, bonuses,
 * deposit and passport images; two properties read differently named keys, statistics and status.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Surname and name have no defaults, so Kotlin emits no no-argument constructor; Gson may then
 * skip every default here, leaving missing non-null fields null or false.
 */
data class ProfileResponse(
    val id: String = "",
    val surname: String?,
    val name: String?,
    val patronymic: String = "",
    val phoneNumber: String = "",
    val email: String? = null,
    val emailConfirmed: Boolean = false,
    val birthDateUtc: Date = Date(),
    val relativePhotoUrl: String? = null,
    val registrationDate: String = "",
    val confirmEmailBonus: String = "",
    @SerializedName("statistics") val statisticsResponse: StatisticsResponse? = null,
    @SerializedName("status") val verificationStatus: VerificationStatus? = null,
    val bonuses: BonusesResponse? = null,
    val deposit: DepositResponse? = null,
    @SerializedName("isAgreeTermsOfUse") val isAgreeTermsOfUse: Boolean = false,
    @SerializedName("passportImages") val passportImages: List<PassportImageResponseModel> = emptyList(),
    val supportEmail: String? = null,
    val rssUrl: String? = null,
    val newsUrl: String? = null,
    val instagram: String? = null,
    val lastOrderZoneName: String? = null
)
