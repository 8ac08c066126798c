/*
 * Builds a single RentInteractorImpl lazily on the first read of instance, wired to the shared
 * splash storage and location repositories, and reuses it afterwards.
 */
package ru.altavan.app.domain

import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.storage.StorageSplashRepositoryProvider

object RentInteractorProvider {

    val instance: RentInteractor by lazy {
        RentInteractorImpl(
            storageSplashRepository = StorageSplashRepositoryProvider.instance,
            locationRepository = LocationRepositoryProvider.instance,
        )
    }
}
