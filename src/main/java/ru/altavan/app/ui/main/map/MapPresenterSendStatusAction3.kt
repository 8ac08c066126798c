/*
 * Action whose run does nothing, so completion triggers no further work.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Action

object MapPresenterSendStatusAction3

: Action {
    override fun run() {
    }
}
