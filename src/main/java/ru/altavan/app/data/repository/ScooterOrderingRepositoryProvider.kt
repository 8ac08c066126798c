/*
 * Shares one lazily built ScooterOrderingRepositoryImpl, returned as the concrete class rather
 * than the interface.
 */
package ru.altavan.app.data.repository

object ScooterOrderingRepositoryProvider {

    /**
     * The getter's JVM name is lazyInstance, so it does not share the name getInstance with the
     * public function.
     */
    @get:JvmName("lazyInstance") private val instance by lazy { ScooterOrderingRepositoryImpl() }

    fun getInstance(): ScooterOrderingRepositoryImpl =
        instance
}
