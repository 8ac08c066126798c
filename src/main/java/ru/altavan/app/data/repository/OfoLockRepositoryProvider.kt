/*
 * Holds one OfoLockRepositoryImpl, created lazily and synchronized on first access.
 */
package ru.altavan.app.data.repository

object OfoLockRepositoryProvider {
    val instance: OfoLockRepository by lazy { OfoLockRepositoryImpl() }
}
