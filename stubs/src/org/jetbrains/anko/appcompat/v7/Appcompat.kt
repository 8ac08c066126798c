// Stand-in for Anko (org.jetbrains.anko), not served by any registry here: the members this project
// calls, on the Android API. `Appcompat` builds androidx.appcompat AlertDialogs.
package org.jetbrains.anko.appcompat.v7

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.AlertBuilderFactory
import org.jetbrains.anko.DelegatingAlertBuilder

/** Pass to `alert(Appcompat, ...)` to get an androidx.appcompat [AlertDialog]. */
val Appcompat: AlertBuilderFactory<AlertDialog> = { ctx: Context -> AppcompatAlertBuilder(ctx) }

internal class AppcompatAlertBuilder(ctx: Context) : DelegatingAlertBuilder<AlertDialog>(ctx) {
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
