package ru.altavan.app.domain

import io.reactivex.functions.Consumer

/**
 * Adapts a Kotlin lambda to an RxJava Consumer by forwarding each item to it.
 */
internal class FunctionConsumer<T : Any>(private val function: (t: T) -> Unit) : Consumer<T> {
        override fun accept(t: T) {
            function.invoke(t)
        }

    }
