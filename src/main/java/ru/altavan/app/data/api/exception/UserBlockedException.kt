/*
 * Unchecked server exception subtype that carries only a message string.
 */
package ru.altavan.app.data.api.exception

class UserBlockedException(
    message: String
) : ServerException(message)
