/*
 * Exposes the Hawk-backed singleton as the shared splash storage, resolved lazily on first access.
 */
package ru.altavan.app.data.storage

object StorageSplashRepositoryProvider {
    val instance: StorageSplashRepository by lazy {
        StorageSplashRepositoryHawkImpl
    }
}
