/*
 * A mutable holder of three bike flags, each false by default. The constructor arguments only set
 * the initial values of the m-prefixed properties.
 */
package ru.altavan.app.data.api.model

class BikeBluetoothState(
    isImmobilizerOn: Boolean = false,
    isEngineOn: Boolean = false,
    isDoorsClosed: Boolean = false
) {
    var mIsImmobilizerOn: Boolean = isImmobilizerOn
    var mIsEngineOn: Boolean = isEngineOn
    var mIsDoorsClosed: Boolean = isDoorsClosed
}
