/*
 * App-wide event bus: publish pushes any object into a PublishSubject, and listen filters the
 * stream by class, including subclasses. Listeners only receive events published after they
 * subscribe.
 */
package ru.altavan.app

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object RxBus {
    private val publisher = PublishSubject.create<Any>()

    fun publish(event: Any) = publisher.onNext(event)

    fun <T> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType)
}
