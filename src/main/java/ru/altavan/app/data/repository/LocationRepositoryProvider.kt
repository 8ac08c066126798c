/*
 * Hands out one shared LocationRepositoryImpl, built lazily on first access.
 */
package ru.altavan.app.data.repository

object LocationRepositoryProvider {
    val instance: LocationRepository by lazy {
        LocationRepositoryImpl()
    }
}
