/*
 * Consumer that calls simpleOpenLock on each OfoBleController2 it receives and keeps no state.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Consumer
import ru.altavan.app.ofoBleLockController.OfoBleController2

object MapPresenterOpenLockBikeConsumer

: Consumer<OfoBleController2> {
    override fun accept(it: OfoBleController2) {
        it.simpleOpenLock()
    }
}
