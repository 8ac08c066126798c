/*
 * Receives true when the keyboard opens and false when it closes.
 */
package ru.altavan.app.ui.main.enter_vehicle_number

interface OnKeyboardVisibilityListener {
    fun onVisibilityChanged(isVisible: Boolean)
}
