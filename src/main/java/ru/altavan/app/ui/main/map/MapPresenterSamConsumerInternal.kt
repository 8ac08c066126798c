/*
 * File-private RxJava Consumer that passes every received value straight to the wrapped function.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Consumer

private class MapPresenterSamConsumerInternal(private val function: (Any?) -> Unit) :
        Consumer<Any?> {
    override fun accept(t: Any?) {
        function(t)
    }
}
