/*
 * Stores the latest OfoLockState per lock identifier and emits the whole map through a
 * BehaviorSubject on each publish, so a new subscriber at once gets the most recent map.
 */
package ru.altavan.app.data.repository

import io.reactivex.subjects.BehaviorSubject

/**
 * Deprecated with OfoBLEService
 */
@Deprecated("Deprecated with OfoBLEService")
class OfoBleLockEventBusImpl : OfoBleLockEventBus {
    private val mOfoLockStatePublisher: BehaviorSubject<Map<String, OfoLockState>> = BehaviorSubject.create()
    private val lockIdToConnectionState: MutableMap<String, OfoLockState> = mutableMapOf()

    override fun publish(lockIdentifier: String, state: OfoLockState) {
        lockIdToConnectionState[lockIdentifier] = state
        // A second publish for the same identifier overwrites its entry rather than adding one.
        mOfoLockStatePublisher.onNext(lockIdToConnectionState)
    }

    override val publisher: BehaviorSubject<Map<String, OfoLockState>>
        get() = mOfoLockStatePublisher
}
