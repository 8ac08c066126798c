/*
 * Action with an empty run body, so executing it has no effect.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Action

object MapPresenterSendStatusAction2

: Action {
    override fun run() {
    }
}
