/*
 * Action whose run method is empty, so running it has no effect.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Action

object MapPresenterOpenLockBikeAction

: Action {
    override fun run() {
    }
}
