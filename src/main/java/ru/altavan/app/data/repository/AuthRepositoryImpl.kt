/*
 * Phone-number login over the auth service. getSmsCode sends the phone with device details to
 * request a code. auth then sends an OAuth password grant in which the SMS code is the password,
 * and stores the returned tokens. Country codes come from libphonenumber metadata.
 */
package ru.altavan.app.data.repository

import android.os.Build

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.reactivex.Completable
import io.reactivex.Single

import java.util.Locale

import ru.altavan.app.App
import ru.altavan.app.data.api.ApiFactory
import ru.altavan.app.data.api.model.Country
import ru.altavan.app.data.api.model.SendSmsRequestBody
import ru.altavan.app.data.api.model.SmsResponse
import ru.altavan.app.data.api.service.BikesharingAuthService
import ru.altavan.app.data.token.TokenManagerProvider
import ru.altavan.app.utils.UniqueIdUtil

class AuthRepositoryImpl : AuthRepository {

    /**
     * Built eagerly with the object, so App.context must be set before the first repository
     * access.
     */
    val phoneNumberUtil = PhoneNumberUtil.createInstance(App.context)

    override fun getCountriesWithPhoneCodes(): Single<List<Country>> {
        // Deferred until subscription; names are English regardless of device locale and sorted by
        // that name.
        return Single.fromCallable {
             phoneNumberUtil.supportedRegions
                    .map { region -> Country(region, Locale("en", region).displayCountry, phoneNumberUtil.getCountryCodeForRegion(region)) }
                    .sortedBy { it.name }
        }
    }

    override fun auth(phone: String, smsCode: String): Completable {
        // blockingGet runs the request on the subscribing thread, so subscribe off the main
        // thread; a failed request surfaces as this Completable's error.
        return Completable.fromAction {
            val map = createMapWithIds()
            map["username"] = phone
            map["password"] = smsCode
            map["scope"] =
                        "bike.api ordering.api location.api customers.api payment.api maintenance.api notification.api log.api ordering.scooter.api driver.bike.lock.offo.api driver.scooter.ninebot.api offline_access"
            map["grant_type"] = "password"
            val response = ApiFactory.getRetrofit(BikesharingAuthService::class.java).auth(map).blockingGet()
            val tokenManager = TokenManagerProvider.getInstance()
            // A refresh token is stored only when the response has one; otherwise this call leaves
            // it untouched.
            response.refreshToken?.let { tokenManager.setUserRefreshToken(it) }
            tokenManager.setUserToken(response.token)
        }
    }

    override fun getSmsCode(phone: String): Single<SmsResponse> {
        val service = ApiFactory.getRetrofit(BikesharingAuthService::class.java)
        return service.sendSms(
            SendSmsRequestBody(
                phoneNumber = phone,
                phoneModel = "${Build.MANUFACTURER} ${Build.BRAND} ${Build.DEVICE}",
                uniqueId = UniqueIdUtil.getUniqueId(),
                osVersion = Build.VERSION.RELEASE
            )
        )
    }

    /**
     * A new mutable map on each call, so fields added by auth never carry over to a later call.
     */
    private fun createMapWithIds() : MutableMap<String, String> {
        return  mutableMapOf(
            "client_id" to "mobile.client.android",
            "client_secret" to "YOUR_CLIENT_SECRET")
    }
}
