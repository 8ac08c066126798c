package ru.altavan.app.ui.login.phone

import android.view.View

/**
 * Brings a block of the login screen into view: showIn slides it up from below, showOut slides it
 * down from above (the way back); both fade it in.
 */
object ViewAnimation {

    fun showIn(view: View) = slideIn(view, 1)

    fun showOut(view: View) = slideIn(view, -1)

    private fun slideIn(view: View, direction: Int) {
        view.visibility = View.VISIBLE
        view.alpha = 0f
        view.translationY = direction * view.resources.displayMetrics.density * 48
        view.animate().alpha(1f).translationY(0f).setDuration(200).start()
    }
}
