/*
 * Adds a retry operator to RxJava Observables that resubscribes after each error, waiting a fixed
 * delay first, until the error limit is reached.
 */
@file:JvmName("NinebotBleControllerKt")

package ru.altavan.app.ninebotBleController

import io.reactivex.Observable
import java.util.concurrent.TimeUnit

fun <T> Observable<T>.retryWithDelay(
    maxRetries: Int,
    retryDelayMillis: Int
): Observable<T> {
    // The counter is shared by all errors of this observable. With maxRetries = 3, the first two
    // errors retry and the third is emitted. Values of 1 or less pass the first error straight
    // through.
    var retryCount = 0
    return this.retryWhen { attempts ->
        attempts.flatMap { error ->
            retryCount++
            if (retryCount < maxRetries) {
                Observable.timer(retryDelayMillis.toLong(), TimeUnit.MILLISECONDS)
            } else {
                Observable.error(error)
            }
        }
    }
}
