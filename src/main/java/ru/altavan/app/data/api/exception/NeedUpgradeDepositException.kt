/*
 * Server exception that carries a message plus a depositId string.
 */
package ru.altavan.app.data.api.exception

class NeedUpgradeDepositException(
    message: String,
    val depositId: String
) : ServerException(message)
