/*
 * Unchecked server exception subtype that carries only a message string.
 */
package ru.altavan.app.data.api.exception

class WrongSmsCodeException(
    message: String
) : ServerException(message)
