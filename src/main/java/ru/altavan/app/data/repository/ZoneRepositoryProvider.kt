/*
 * Gives out one ZoneRepositoryImpl, created on the first getInstance call.
 */
package ru.altavan.app.data.repository

object ZoneRepositoryProvider {

    private val instance by lazy { ZoneRepositoryImpl() }

    fun getInstance(): ZoneRepository =
        instance
}
