/*
 * Reports the bonus withdrawn for a bike, both as Double and ValueMoney.
 */
package ru.altavan.app.data.api.model

data class SocketWithdrawnResponse(val bikeIdentifier: String,
                                   val bonusWithdrawn: Double,
                                   val bonusWithdrawnMoney: ValueMoney
)
