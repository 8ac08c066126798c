// Stand-in for Anko (org.jetbrains.anko), not served by any registry here: the members this project
// calls, on the Android API. The small view DSL builds real LinearLayout/TextView views.
package org.jetbrains.anko

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/** A place views can be made in by the DSL, with the context they are made with. */
interface AnkoContext<out T> : ViewManager {
    val ctx: Context
}

/** A [LinearLayout] whose DSL children can set their layout parameters with [lparams]. */
@Suppress("ClassName")
open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {

    /** Gives this child [LinearLayout.LayoutParams] of the given size, then runs [init] on them. */
    fun <T : View> T.lparams(
        width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        init: LinearLayout.LayoutParams.() -> Unit
    ): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

private val ViewManager.dslContext: Context
    get() = when (this) {
        is ViewGroup -> context
        is AnkoContext<*> -> ctx
        else -> throw IllegalArgumentException("Cannot make views in $this")
    }

private fun <V : View> ViewManager.addDslView(view: V): V {
    when (this) {
        is ViewGroup -> addView(view)
        else -> addView(view, null)
    }
    return view
}

/** A vertical [LinearLayout] added to this parent. */
fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit): LinearLayout {
    val layout = _LinearLayout(dslContext)
    layout.orientation = LinearLayout.VERTICAL
    layout.init()
    return addDslView(layout)
}

/** A (horizontal) [LinearLayout] added to this parent. */
fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout {
    val layout = _LinearLayout(dslContext)
    layout.init()
    return addDslView(layout)
}

/** A [TextView] added to this parent. */
fun ViewManager.textView(init: TextView.() -> Unit): TextView {
    val view = TextView(dslContext)
    view.init()
    return addDslView(view)
}

/** Converts [value] density-independent pixels to pixels for this context's display. */
fun Context.dip(value: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).roundToInt()

/** Converts [value] density-independent pixels to pixels for this view's display. */
fun View.dip(value: Int): Int = context.dip(value)

/** The same padding on all four sides. Reading it fails when the sides differ. */
var View.padding: Int
    get() {
        check(paddingLeft == paddingTop && paddingTop == paddingRight && paddingRight == paddingBottom) {
            "The padding differs between sides"
        }
        return paddingLeft
    }
    set(value) = setPadding(value, value, value, value)

/** The top padding; the other sides are kept. */
var View.topPadding: Int
    get() = paddingTop
    set(value) = setPadding(paddingLeft, value, paddingRight, paddingBottom)

/** The horizontal part of the layout's gravity. */
var LinearLayout.horizontalGravity: Int
    get() = gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK
    set(value) = setHorizontalGravity(value)

/** The text color, as a color int. */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
