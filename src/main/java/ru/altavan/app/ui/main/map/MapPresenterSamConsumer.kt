/*
 * Adapts a Kotlin function to an RxJava Consumer, forwarding each value unchanged.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Consumer

class MapPresenterSamConsumer(private val function: (Any?) -> Unit) : Consumer<Any?>{
    override fun accept(t: Any?) {
        function(t)
    }
}
