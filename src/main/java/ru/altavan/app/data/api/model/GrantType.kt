/*
 * OAuth 2 grant types, where toString yields encodedValue, so string conversion gives "password"
 * rather than PASSWORD.
 */
package ru.altavan.app.data.api.model

enum class GrantType(val encodedValue: String) {
    CLIENT_CREDENTIALS("client_credentials"),
    PASSWORD("password"),
    REFRESH_TOKEN("refresh_token");

    override fun toString(): String {
        return encodedValue
    }
}
