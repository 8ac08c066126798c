/*
 * Callback contract for being told when the whole app moves to the background or the foreground.
 */
package ru.altavan.app

interface LifecycleDelegate {
    fun onAppBackgrounded()
    fun onAppForegrounded()
}
