/*
 * OkHttp interceptor that reads a TokenNeeded marker header on each request and rewrites the
 * request from its value. For "client" or "password" it fetches the matching token from the shared
 * TokenManager and adds a Bearer Authorization header plus Accept-Language. For "lang" it adds
 * only Accept-Language. The marker header is removed in both cases. Requests with no marker, an
 * empty one, or any other value go on unchanged, marker included.
 */
package ru.altavan.app.data.api.interceptor

import java.util.Locale

import okhttp3.Interceptor
import okhttp3.Response

import ru.altavan.app.data.token.TokenManager
import ru.altavan.app.data.token.TokenManagerProvider

class AuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        val tokenNeededValue = request.header("TokenNeeded")

        if (!tokenNeededValue.isNullOrEmpty()) {

            val tokenManager: TokenManager = TokenManagerProvider.getInstance()

            if (tokenNeededValue == AuthInterceptor.TOKEN_TYPE_CLIENT || tokenNeededValue == AuthInterceptor.TOKEN_TYPE_USER) {

                val token = if (tokenNeededValue == AuthInterceptor.TOKEN_TYPE_CLIENT) {
                    // blockingGet holds the calling thread until the token is produced.
                    tokenManager.getClientCredentialsToken().blockingGet()
                } else {
                    tokenManager.getUserToken().blockingGet()
                }

                // Locale text has underscores swapped for hyphens, so en_US is sent as en-US.
                request = request.newBuilder()
                    .addHeader("Authorization", "Bearer $token")
                    .removeHeader("TokenNeeded")
                    .addHeader(
                        "Accept-Language",
                        Locale.getDefault().toString().replace("_", "-")
                    )
                    .build()
            } else if (tokenNeededValue == AuthInterceptor.TOKEN_LANGUAGE) {
                request = request.newBuilder()
                    .removeHeader("TokenNeeded")
                    .addHeader(
                        "Accept-Language",
                        Locale.getDefault().toString().replace("_", "-")
                    )
                    .build()
            }
        }

        return chain.proceed(request)
    }

    companion object {
        private const val TOKEN_TYPE_CLIENT = "client"
        /**
         * The user token is selected by the value "password", not "user".
         */
        private const val TOKEN_TYPE_USER = "password"
        private const val TOKEN_LANGUAGE = "lang"
    }
}
