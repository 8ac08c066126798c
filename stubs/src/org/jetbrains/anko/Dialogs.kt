// Stand-in for Anko (org.jetbrains.anko), not served by any registry here: the members this project
// calls, on the Android API. Alert builders produce real android.app.AlertDialog instances; the
// progress and selector dialogs are real framework dialogs too.
package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import androidx.annotation.StringRes

/** Makes an [AlertBuilder] for a context; `Appcompat` is one of these. */
typealias AlertBuilderFactory<D> = (Context) -> AlertBuilder<D>

/**
 * Collects the parts of an alert dialog and builds it. [D] is the type of the dialog it builds.
 */
interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context

    var title: CharSequence
    var message: CharSequence

    /** The view shown as the dialog's content; set by the `customView { }` DSL. */
    var customView: View

    fun positiveButton(buttonText: String, onClicked: (dialog: D) -> Unit)
    fun positiveButton(@StringRes buttonTextResource: Int, onClicked: (dialog: D) -> Unit)
    fun negativeButton(buttonText: String, onClicked: (dialog: D) -> Unit)
    fun negativeButton(@StringRes buttonTextResource: Int, onClicked: (dialog: D) -> Unit)
    fun onCancelled(handler: (dialog: DialogInterface) -> Unit)

    /** Creates the dialog without showing it. */
    fun build(): D

    /** Creates the dialog and shows it. */
    fun show(): D
}

/**
 * Shared part of the builders: keeps what was set so the properties can be read back, and leaves
 * the calls on the concrete framework builder to subclasses.
 */
internal abstract class DelegatingAlertBuilder<D : DialogInterface>(override val ctx: Context) : AlertBuilder<D> {
    private var titleValue: CharSequence? = null
    private var messageValue: CharSequence? = null
    private var customViewValue: View? = null

    protected abstract fun applyTitle(title: CharSequence)
    protected abstract fun applyMessage(message: CharSequence)
    protected abstract fun applyView(view: View)
    protected abstract fun applyPositive(text: CharSequence, listener: DialogInterface.OnClickListener)
    protected abstract fun applyNegative(text: CharSequence, listener: DialogInterface.OnClickListener)
    protected abstract fun applyOnCancel(listener: DialogInterface.OnCancelListener)
    protected abstract fun create(): D

    override var title: CharSequence
        get() = titleValue ?: throw IllegalStateException("The title has not been set")
        set(value) {
            titleValue = value
            applyTitle(value)
        }

    override var message: CharSequence
        get() = messageValue ?: throw IllegalStateException("The message has not been set")
        set(value) {
            messageValue = value
            applyMessage(value)
        }

    override var customView: View
        get() = customViewValue ?: throw IllegalStateException("No custom view has been set")
        set(value) {
            customViewValue = value
            applyView(value)
        }

    @Suppress("UNCHECKED_CAST")
    private fun clickListener(onClicked: (dialog: D) -> Unit) =
        DialogInterface.OnClickListener { dialog, _ -> onClicked(dialog as D) }

    override fun positiveButton(buttonText: String, onClicked: (dialog: D) -> Unit) =
        applyPositive(buttonText, clickListener(onClicked))

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: D) -> Unit) =
        positiveButton(ctx.getString(buttonTextResource), onClicked)

    override fun negativeButton(buttonText: String, onClicked: (dialog: D) -> Unit) =
        applyNegative(buttonText, clickListener(onClicked))

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: D) -> Unit) =
        negativeButton(ctx.getString(buttonTextResource), onClicked)

    override fun onCancelled(handler: (dialog: DialogInterface) -> Unit) =
        applyOnCancel(DialogInterface.OnCancelListener { handler(it) })

    override fun build(): D = create()

    override fun show(): D = create().also { (it as android.app.Dialog).show() }
}

/** Builds a framework [AlertDialog]. */
internal class AndroidAlertBuilder(ctx: Context) : DelegatingAlertBuilder<AlertDialog>(ctx) {
    private val builder = AlertDialog.Builder(ctx)

    override fun applyTitle(title: CharSequence) { builder.setTitle(title) }
    override fun applyMessage(message: CharSequence) { builder.setMessage(message) }
    override fun applyView(view: View) { builder.setView(view) }
    override fun applyPositive(text: CharSequence, listener: DialogInterface.OnClickListener) {
        builder.setPositiveButton(text, listener)
    }
    override fun applyNegative(text: CharSequence, listener: DialogInterface.OnClickListener) {
        builder.setNegativeButton(text, listener)
    }
    override fun applyOnCancel(listener: DialogInterface.OnCancelListener) { builder.setOnCancelListener(listener) }
    override fun create(): AlertDialog = builder.create()
}

/** An alert built on the framework [AlertDialog]. */
fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> = alert(::AndroidAlertBuilder, message, title, init)

/** An alert built on the framework [AlertDialog], set up entirely by [init]. */
fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    AndroidAlertBuilder(this).apply(init)

/** An alert made by [factory], e.g. `Appcompat`. */
fun <D : DialogInterface> Context.alert(
    factory: AlertBuilderFactory<D>,
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<D>.() -> Unit)? = null
): AlertBuilder<D> = factory(this).apply {
    if (title != null) this.title = title
    this.message = message
    if (init != null) init()
}

/**
 * Builds the dialog's content with the view DSL: the single top-level view made inside [dsl]
 * becomes the [AlertBuilder.customView].
 */
fun AlertBuilder<*>.customView(dsl: ViewManager.() -> Unit) {
    val root = RootViewHolder(ctx)
    root.dsl()
    customView = root.view ?: throw IllegalStateException("customView { } made no view")
}

/** Holds the top-level view made by a DSL block that has no parent view group. */
internal class RootViewHolder(override val ctx: Context) : AnkoContext<Context> {
    var view: View? = null
        private set

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        check(this.view == null) { "Only one top-level view can be made here" }
        if (params != null) view.layoutParams = params
        this.view = view
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
        view.layoutParams = params
    }

    override fun removeView(view: View) {
        if (this.view === view) this.view = null
    }
}

/** Shows a spinning progress dialog with [message] right away and returns it. */
fun Context.indeterminateProgressDialog(message: CharSequence): ProgressDialog =
    ProgressDialog(this).apply {
        isIndeterminate = true
        setProgressStyle(ProgressDialog.STYLE_SPINNER)
        setMessage(message)
        show()
    }

/** Shows a list dialog of [items]; [onClick] gets the dialog and the index picked. */
fun Context.selector(
    title: CharSequence?,
    items: List<CharSequence>,
    onClick: (DialogInterface, Int) -> Unit
) {
    AlertDialog.Builder(this).apply {
        if (title != null) setTitle(title)
        setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
    }.show()
}
