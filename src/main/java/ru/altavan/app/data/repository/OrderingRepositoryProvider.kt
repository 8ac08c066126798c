/*
 * Lazily creates one shared OrderingRepositoryImpl on first instance access.
 */
package ru.altavan.app.data.repository

object OrderingRepositoryProvider {
    val instance: OrderingRepository by lazy { OrderingRepositoryImpl() }
}
