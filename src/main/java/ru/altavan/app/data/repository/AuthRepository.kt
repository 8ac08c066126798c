/*
 * Phone login contract: list dialing codes, request an SMS code, then exchange phone and code for
 * tokens.
 */
package ru.altavan.app.data.repository

import io.reactivex.Completable
import io.reactivex.Single

import ru.altavan.app.data.api.model.Country
import ru.altavan.app.data.api.model.SmsResponse

interface AuthRepository {

    fun getCountriesWithPhoneCodes(): Single<List<Country>>

    fun auth(phone: String, smsCode: String): Completable

    fun getSmsCode(phone: String): Single<SmsResponse>
}
