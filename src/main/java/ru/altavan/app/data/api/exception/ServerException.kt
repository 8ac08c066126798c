/*
 * Open base extending RuntimeException, so callers need not declare it.
 */
package ru.altavan.app.data.api.exception

open class ServerException(message: String) : RuntimeException(message)
