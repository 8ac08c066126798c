/*
 * Builds one shared RateAppInteractor on first use, under a lock, and wires it to the singleton
 * repositories obtained from their providers.
 */
package ru.altavan.app.domain

import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.LogRepositoryProvider
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryProvider

object RateAppInteractorProvider {

    /**
     * JvmName renames this private getter so it does not clash on the JVM with the public
     * getInstance function.
     */
    @get:JvmName("lazyInstance") private val instance: RateAppInteractor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        RateAppInteractor(
            configRepository = ConfigRepositoryProvider.instance,
            storageRepository = StorageRepositoryProvider.getInstance(),
            orderingRepository = OrderingRepositoryProvider.instance,
            logRepository = LogRepositoryProvider.instance
        )
    }

    fun getInstance(): RateAppInteractor = this.instance
}
