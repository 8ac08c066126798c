/*
 * Formats input through the given mask with the caret placed after the last character, and passes
 * autocomplete straight to Mask.apply.
 */
package ru.altavan.app.utils

import com.redmadrobot.inputmask.helper.Mask
import com.redmadrobot.inputmask.model.CaretString

object CreateMaskUtil {

    fun formattedText(mask: String, input: String, autocomplete: Boolean): String {
        val caretString = CaretString(input, input.length)
        return Mask(mask).apply(caretString, autocomplete).formattedText.string
    }
}
