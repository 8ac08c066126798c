/*
 * Builds one shared BikesRepository on first access, using synchronized lazy.
 */
package ru.altavan.app.data.repository

object BikesRepositoryProvider {
    val instance: BikesRepository by lazy { BikesRepositoryImpl() }
}
