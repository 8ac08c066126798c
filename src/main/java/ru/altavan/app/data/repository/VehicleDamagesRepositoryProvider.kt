/*
 * Holds one VehicleDamagesRepositoryImpl, built lazily on the first read of INSTANCE.
 */
package ru.altavan.app.data.repository

object VehicleDamagesRepositoryProvider {

    val INSTANCE: VehicleDamagesRepository by lazy {
        VehicleDamagesRepositoryImpl()
    }

}
