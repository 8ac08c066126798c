/*
 * Hands out one shared LogRepositoryImpl, built lazily on first access.
 */
package ru.altavan.app.data.repository

object LogRepositoryProvider {
    val instance: LogRepository by lazy {
        LogRepositoryImpl()
    }
}
