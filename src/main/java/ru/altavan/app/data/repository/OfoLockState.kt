/*
 * A closed set of lock connection states, each a singleton object, so a when over OfoLockState can
 * cover every case.
 */
package ru.altavan.app.data.repository

sealed class OfoLockState {
    object Connecting : OfoLockState()
    object Connected : OfoLockState()
    object Opening : OfoLockState()
    object Opened : OfoLockState()
    object Closed : OfoLockState()
    object Disconnecting : OfoLockState()
    object Disconnected : OfoLockState()
}
