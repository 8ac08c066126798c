/*
 * Enum of error code names, grouped by the KDoc headings into user-level, bike-level and
 * scooter-level sections.
 */
package ru.altavan.app.data.api.exception

/**
 * Constant names are the strings valueOf matches, so renaming one changes which text resolves to
 * it.
 */
enum class ServerExceptionCodes {
    /**
     * Исключения уровня пользователя
     */

    BikeAvailableOnlyViaBluetooth,

    ErrorRateMaxLimit,

    ErrorVerification,

    DebtFound,

    DepositNotEnough,

    PaymentTransactionError,

    VehicleNotFound,

    /**
     * Исключения уровня велосипеда
     */

    BikeNotFound,

    BikeAlreadyBooked,

    BikeAlreadyOrdered,

    BikeBusy,

    /**
     * Исключения уровня самоката
     */

    ScooterNotFound,

    ScooterAlreadyBooked,

    ScooterAlreadyOrdered,

    ScooterBusy,

    AvailableViaBluetooth,

    ErrorInvalidCard,



}
