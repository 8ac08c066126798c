/*
 * Unchecked server exception subtype that carries only a message string.
 */
package ru.altavan.app.data.api.exception

class DepositNotEnoughException(message: String) : ServerException(message)
