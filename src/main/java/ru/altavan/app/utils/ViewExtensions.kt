/*
 * View visibility shortcuts; hiding sets GONE, so a hidden view gives up its layout space.
 */
package ru.altavan.app.utils

import android.view.View

fun View.show() { visibility = View.VISIBLE }

fun View.gone() { visibility = View.GONE }

var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) { visibility = if (value) View.VISIBLE else View.GONE }
