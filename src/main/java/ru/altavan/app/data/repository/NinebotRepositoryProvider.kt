/*
 * Lazily creates a single shared NinebotRepositoryImpl on first access to instance.
 */
package ru.altavan.app.data.repository

object NinebotRepositoryProvider {
    val instance: NinebotRepository by lazy {
        NinebotRepositoryImpl()
    }
}
