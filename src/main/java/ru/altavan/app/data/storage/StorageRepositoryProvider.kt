/*
 * Lazily hands out the StorageRepositoryImpl singleton typed as StorageRepository.
 */
package ru.altavan.app.data.storage

object StorageRepositoryProvider {
    @get:JvmName("lazyInstance") private val instance: StorageRepository by lazy { StorageRepositoryImpl }

    fun getInstance(): StorageRepository = instance
}
