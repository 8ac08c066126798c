/*
 * Hands out one lazily created ProfileRepositoryImpl, shared by every caller of getInstance.
 */
package ru.altavan.app.data.repository

object ProfileRepositoryProvider {

    private val instance by lazy { ProfileRepositoryImpl() }

    fun getInstance(): ProfileRepository =
        instance
}
