package ru.altavan.app.data.repository

import io.reactivex.Completable
import io.reactivex.Single
import ru.altavan.app.data.api.model.BluetoothTokenResponse
import ru.altavan.app.data.api.model.MapCoordinates

/**
 * Репозиторий драйвера замка
 *
 * обеспечивает работу с замком велосипеда через сервер
 */
interface DriverLockRepository {
    /**
     * Отправить статус замка
     *
     * @param version версия
     * @param bikeIdentifier идентификатор велосипеда
     * @param statusHex статус замка в виде HEX строки
     * @param location локация
     * @param bluetoothToken токен блютуз
     * @return Completable
     */
    fun sendStatus(
            version: Int,
            bikeIdentifier: String,
            statusHex: String,
            location: MapCoordinates,
            bluetoothToken: Int
    ): Completable

    /**
     * Получить хэш с сервера
     *
     * @return Single BluetoothTokenResponse
     */
    fun getHash(bikeIdentifier: String, bluetoothToken: Int): Single<BluetoothTokenResponse>
}
