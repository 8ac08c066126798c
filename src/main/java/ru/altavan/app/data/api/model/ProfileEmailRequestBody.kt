/*
 * Wraps a single email string as a request body.
 */
package ru.altavan.app.data.api.model

data class ProfileEmailRequestBody(val email: String)
