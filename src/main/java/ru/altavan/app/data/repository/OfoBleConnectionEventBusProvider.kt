/*
 * Lazily creates one shared OfoBleLockEventBusImpl on first access to INSTANCE.
 */
package ru.altavan.app.data.repository

object OfoBleConnectionEventBusProvider {
    val INSTANCE: OfoBleLockEventBus by lazy {
        OfoBleLockEventBusImpl()
    }
}
