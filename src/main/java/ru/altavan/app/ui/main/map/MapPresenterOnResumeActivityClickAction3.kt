/*
 * Action with an empty run method, so running it has no effect.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Action

object MapPresenterOnResumeActivityClickAction3

: Action {
    override fun run() {
    }
}
