/*
 * Declares the source of access tokens for API calls: a client-credentials token for app-level
 * access, a user token that callers can force to refresh, and setters that store user tokens. The
 * companion holds the space-separated scope strings sent with token requests.
 */
package ru.altavan.app.data.token

import io.reactivex.Single

interface TokenManager {
    companion object {
        const val clientScope = "bike.api ordering.api location.api customers.api payment.api maintenance.api notification.api log.api ordering.scooter.api driver.bike.lock.offo.api driver.scooter.ninebot.api"
        const val clientCredentialsScope = "bike.api ordering.api location.api customers.api payment.api maintenance.api ordering.scooter.api"
        /**
         * Same as clientScope plus offline_access; TokenManagerImpl sends it when refreshing the
         * user token.
         */
        const val passwordScope = "bike.api ordering.api location.api customers.api payment.api maintenance.api notification.api log.api ordering.scooter.api driver.bike.lock.offo.api driver.scooter.ninebot.api offline_access"

    }

    fun getClientCredentialsToken(): Single<String>
    fun getUserToken(forceUpdate: Boolean = false): Single<String>
    fun setUserToken(token: String)
    fun setUserRefreshToken(token: String)


}
