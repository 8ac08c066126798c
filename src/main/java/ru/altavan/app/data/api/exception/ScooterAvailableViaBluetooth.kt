/*
 * Server exception that carries a message plus a lockDriver string.
 */
package ru.altavan.app.data.api.exception

class ScooterAvailableViaBluetooth(
    message: String,
    val lockDriver: String
) : ServerException(message)
