/*
 * Builds and at once shows an alert dialog about turning on Bluetooth, laid out with Anko as a
 * title, an explanation and a row of two text buttons. All the work happens in init: the builder
 * runs, the custom view is created, and show() returns the dialog that is stored in the dialog
 * field. The two text views are stored in okButton and cancelButton as the view is built, so
 * callers can attach click handlers right after construction. No handlers or dismiss logic are set
 * here.
 */
package ru.altavan.app.widget

import android.content.DialogInterface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalGravity
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import ru.altavan.app.R
import android.view.View

/**
 * A spacing in dp; each use passes through dip() so it becomes pixels for the screen density.
 */
private const val ACTIVITY_PADDING = 16

class BluetoothOnDialog (ui: AnkoContext<View>) {

    lateinit var dialog: DialogInterface
    lateinit var okButton: TextView
    lateinit var cancelButton: TextView

    init {
        dialog = ui.ctx.alert {
            customView {
                verticalLayout {
                    padding = dip(ACTIVITY_PADDING)

                    textView {
                        textSize = 20f
                        textColor = ContextCompat.getColor(context, R.color.black)
                        text = "Включить Bluetooth"
                    }
                    .lparams(width = LinearLayout.LayoutParams.WRAP_CONTENT, height = LinearLayout.LayoutParams.WRAP_CONTENT) {
                        bottomMargin = context.dip(ACTIVITY_PADDING)
                    }

                    textView {
                        text = "Это дольше, но надёжнее.\n" +
                                "Если плохой интернет включите BLUETOOTH"
                    }
                    .lparams(width = LinearLayout.LayoutParams.WRAP_CONTENT, height = LinearLayout.LayoutParams.WRAP_CONTENT) {
                        bottomMargin = context.dip(ACTIVITY_PADDING)
                    }

                    // In the button row, horizontalGravity END pushes both labels to the end edge,
                    // and the 24dp top padding separates them from the text above.
                    linearLayout {
                        topPadding = context.dip(24)
                        orientation = LinearLayout.HORIZONTAL
                        horizontalGravity = Gravity.END

                        // cancelButton holds the "Продолжить" label and is added first, so it sits
                        // before okButton with a marginEnd gap between them.
                        cancelButton = textView {

                            compoundDrawablePadding = 5
                            textSize = 16f
                            textColor = ContextCompat.getColor(context, R.color.colorAccent)
                            text = "Продолжить"

                        }.lparams(width = LinearLayout.LayoutParams.WRAP_CONTENT, height = LinearLayout.LayoutParams.WRAP_CONTENT) {
                            marginEnd = context.dip(ACTIVITY_PADDING)
                        }

                        okButton = textView {

                            // Puts the Bluetooth icon after the text on the end side;
                            // compoundDrawablePadding here and above is set in raw pixels, not
                            // dip.
                            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_bluetooth_old, 0)

                            compoundDrawablePadding = 5
                            textSize = 16f
                            textColor = ContextCompat.getColor(context, R.color.colorAccent)
                            gravity = Gravity.CENTER_VERTICAL
                            text = "Включить"

                        }
                    }
                }
            }
        }.show()
    }
}
