/*
 * Declares a bus that takes per-lock state updates and exposes the state map as a BehaviorSubject.
 */
package ru.altavan.app.data.repository

import io.reactivex.subjects.BehaviorSubject

interface OfoBleLockEventBus {
    fun publish(lockIdentifier: String, state: OfoLockState)
    val publisher: BehaviorSubject<Map<String, OfoLockState>>
}
