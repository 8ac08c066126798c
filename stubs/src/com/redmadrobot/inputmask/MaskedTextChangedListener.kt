// Stand-in for input-mask-android (com.redmadrobot.inputmask), not served by any registry here: the
// members this project calls. Masks are applied for real.
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.redmadrobot.inputmask.helper.Mask
import com.redmadrobot.inputmask.model.CaretString

/**
 * Keeps the text of [field] formatted by the mask [format] as the user edits it. Add it to the
 * field as a TextWatcher (and as its focus listener). After every edit the field shows the
 * formatted text, and [valueListener] gets whether the mask is filled and the extracted value.
 * [listener] receives the field's TextWatcher calls as well.
 *
 * With [autocomplete], separators that follow the typed text are added while typing at the end
 * (and when an empty field gains focus); they are not re-added while deleting.
 */
class MaskedTextChangedListener(
    format: String,
    private val autocomplete: Boolean,
    private val field: EditText,
    private val listener: TextWatcher?,
    private val valueListener: ValueListener?
) : TextWatcher, View.OnFocusChangeListener {

    interface ValueListener {
        fun onTextChanged(maskFilled: Boolean, extractedValue: String)
    }

    private val mask = Mask(format)

    private var afterText = ""
    private var caretPosition = 0
    private var deleting = false
    private var selfEditing = false

    /** The mask's shape, e.g. "0000-0000" for "[0000]-[0000]"; suitable as a hint. */
    fun placeholder(): String = mask.placeholder()

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        if (!selfEditing) listener?.beforeTextChanged(s, start, count, after)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (selfEditing) return
        deleting = count == 0 && before > 0
        afterText = s?.toString() ?: ""
        caretPosition = if (deleting) start else start + count
        listener?.onTextChanged(s, start, before, count)
    }

    override fun afterTextChanged(edit: Editable?) {
        if (selfEditing) return
        val result = mask.apply(CaretString(afterText, caretPosition), autocomplete && !deleting)
        val formatted = result.formattedText
        if (edit != null && edit.toString() != formatted.string) {
            selfEditing = true
            try {
                edit.replace(0, edit.length, formatted.string)
            } finally {
                selfEditing = false
            }
        }
        field.setSelection(formatted.caretPosition.coerceIn(0, field.text.length))
        listener?.afterTextChanged(edit)
        valueListener?.onTextChanged(result.complete, result.extractedValue)
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus && autocomplete && field.text.isEmpty()) {
            // Shows the separators that come before the first slot.
            val result = mask.apply(CaretString("", 0), true)
            selfEditing = true
            try {
                field.setText(result.formattedText.string)
            } finally {
                selfEditing = false
            }
            field.setSelection(result.formattedText.caretPosition.coerceIn(0, field.text.length))
            valueListener?.onTextChanged(result.complete, result.extractedValue)
        }
    }
}
