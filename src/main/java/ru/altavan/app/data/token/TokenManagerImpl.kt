/*
 * Obtains access tokens from BikesharingAuthService and caches them, keeping the client token in
 * memory and the user and refresh tokens in StorageRepositoryImpl. Both getters wrap a blocking
 * network call in Single.fromCallable, so the request runs on whatever scheduler subscribes. Each
 * getter holds its own lock, so concurrent callers wait for a single refresh instead of each
 * sending a request. A cached token is reused until its saved expiry time, in milliseconds, has
 * passed.
 */
package ru.altavan.app.data.token

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import io.reactivex.Single

import org.json.JSONObject

import ru.altavan.app.App
import ru.altavan.app.data.api.ApiFactory
import ru.altavan.app.data.api.model.AuthResponse
import ru.altavan.app.data.api.model.GrantType
import ru.altavan.app.data.api.service.BikesharingAuthService
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.utils.JWTUtilsToken

class TokenManagerImpl : TokenManager {

    private var clientToken: String? = null
    /**
     * -1 is always in the past, so the first getClientCredentialsToken call always fetches a
     * token.
     */
    private var clientTokenExpiration: Long = -1

    private var userTokenLock = Any()

    private var clientTokenLock = Any()

    override fun getClientCredentialsToken(): Single<String> {
        return Single.fromCallable {
            synchronized(clientTokenLock) {
                if (clientToken == null || clientTokenExpiration < System.currentTimeMillis()) {
                    val authMap = createMapWithIds().apply {
                        this["grant_type"] = GrantType.CLIENT_CREDENTIALS.encodedValue
                        this["scope"] = TokenManager.clientCredentialsScope
                    }

                    val authResponse = ApiFactory.getRetrofit(BikesharingAuthService::class.java)
                        .auth(authMap)
                        .blockingGet()

                    // expiresIn is multiplied by 1000 to give milliseconds, so an expiresIn of
                    // 3600 sets the expiry one hour from now.
                    clientTokenExpiration =
                        authResponse.expiresIn * 1000 + System.currentTimeMillis()
                    clientToken = authResponse.token
                }

                return@fromCallable clientToken!!
            }
        }
    }

    override fun getUserToken(forceUpdate: Boolean): Single<String> {
        return Single.fromCallable {

            synchronized(userTokenLock) {

                var userToken = StorageRepositoryImpl.getToken()
                val userTokenExpiration = StorageRepositoryImpl.getTokenExpiration()
                // While a token is stored and App.CUSTOMER_API_URL equals the empty string, the
                // token's decoded JWT is read for place.customerApiUrl, and the URL is set to that
                // value plus /api/. Once set, later calls skip this step. Parse failures are only
                // logged, and the token logic continues.
                if (userToken != null && App.CUSTOMER_API_URL == "" ){
                    val gson = Gson()
                    val json = gson.toJson(JWTUtilsToken.decoded(userToken))

                    try {
                        var element: JsonElement
                        element = JsonParser().parse(json)

                        val obj = element.getAsString();
                        val jsonObj = JSONObject(obj)
                        App.CUSTOMER_API_URL=jsonObj.get("place.customerApiUrl").toString() +"/api/"
                    } catch (e: Exception) {
                        Log.d("111",e.message.toString())
                    }
                }

                // A refresh happens when no token is stored, when the saved expiry has passed, or
                // when the caller forces it.
                if (userToken == null
                    || System.currentTimeMillis() > userTokenExpiration
                    || forceUpdate
                ) {
                    val refreshToken = StorageRepositoryImpl.getRefreshToken()
                    val authMap = createMapWithIds().apply {
                        this["grant_type"] = GrantType.REFRESH_TOKEN.encodedValue
                        this["scope"] = TokenManager.passwordScope
                        this["refresh_token"] = refreshToken.toString()
                    }

                    val authResponse = ApiFactory.getRetrofit(BikesharingAuthService::class.java)
                        .auth(authMap)
                        .blockingGet()

                    // The stored refresh token is replaced only when the response carries one.
                    // Otherwise the old refresh token stays for the next refresh.
                    authResponse.refreshToken?.let { StorageRepositoryImpl.putRefreshToken(it) }
                    userToken = authResponse.token
                    StorageRepositoryImpl.putToken(userToken)
                    StorageRepositoryImpl.putTokenExpiration(
                        authResponse.expiresIn * 1000 + System.currentTimeMillis()
                    )
                }

                return@fromCallable userToken
            }
        }
    }

    /**
     * This stores the token without touching the saved expiry, so getUserToken judges the new
     * token by whatever expiry is already stored.
     */
    override fun setUserToken(token: String) {
        StorageRepositoryImpl.putToken(token)
    }

    override fun setUserRefreshToken(token: String) {
        StorageRepositoryImpl.putRefreshToken(token)
    }

    private fun createMapWithIds() = mutableMapOf(
        "client_id" to "YOUR_CLIENT_ID",
        "client_secret" to "YOUR_CLIENT_SECRET"
    )
}
