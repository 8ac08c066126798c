/*
 * Action whose run body is empty, so running it has no effect.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Action

object MapPresenterOnBeepClickAction

: Action {
    override fun run() {
    }
}
