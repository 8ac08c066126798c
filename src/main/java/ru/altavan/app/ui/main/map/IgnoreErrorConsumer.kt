/*
 * RxJava error handler that drops every Throwable it gets, with no logging or rethrow.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable> {
	override fun accept(t: Throwable?) {}
}
