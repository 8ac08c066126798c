/*
 * A TextWatcher that formats a phone number as the user types, using libphonenumber's as-you-type
 * formatter for a region, with the country code written in front. After each edit it rebuilds the
 * whole text: it puts "+code" in front, feeds every non-separator character to the formatter and
 * then strips the prefix again. It restores the cursor from the formatter's remembered position.
 * If the user types or deletes a separator, formatting is switched off until the field is empty
 * again. The mSelfChange flag keeps the watcher from reacting to its own replace.
 */
package ru.altavan.app.text_watchers

import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import io.michaelrocks.libphonenumber.android.AsYouTypeFormatter
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.util.Locale
import ru.altavan.app.App

class PhoneNumberFormatterTextWatcher @JvmOverloads constructor(
    private val regionCode: String? = Locale.getDefault().country,
    private val code: Int = 7
) : TextWatcher {
    private val mFormatter: AsYouTypeFormatter
    private var mSelfChange = false
    private var mStopFormatting: Boolean = false
    private var mFormattedLength = 0

    init {
        if (regionCode == null) {
            throw IllegalArgumentException()
        }

        // A null region code is rejected before this point.
        mFormatter = PhoneNumberUtil.createInstance(App.context).getAsYouTypeFormatter(regionCode)
    }

    @Override
    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
    ) {
        // Removing a separator by hand switches formatting off.
        if (!mSelfChange && !mStopFormatting && count > 0 && hasSeparator(s, start, count)) {
            stopFormatting()
        }
    }

    @Override
    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {
        // Typing or pasting a separator also switches formatting off.
        if (!mSelfChange && !mStopFormatting && count > 0 && hasSeparator(s, start, count)) {
            stopFormatting()
        }
    }

    @Override
    @Synchronized
    override fun afterTextChanged(s: Editable) {
        if (mStopFormatting) {
            // Restart the formatting when all texts were clear.
            mStopFormatting = s.isNotEmpty()
            return
        }
        if (mSelfChange) {
            // Ignore the change caused by s.replace().
            return
        }
        val startPos = Selection.getSelectionEnd(s)
        val formatted = reformat(s, startPos)
        if (formatted != null) {
            // The remembered position counts the stripped prefix. For example, full "+7 916" (6)
            // minus the returned "916" (3) leaves 3, so position 6 becomes 3. The result is then
            // clamped to the text.
            val rememberedPos = (mFormatter.rememberedPosition - (mFormattedLength - formatted.length))
                .coerceIn(0, formatted.length)
            mSelfChange = true
            s.replace(0, s.length, formatted, 0, formatted.length)
            // The cursor moves only if the Editable now holds exactly the formatted text.
            // Otherwise the computed index may not match.
            if (formatted == s.toString()) {
                Selection.setSelection(s, rememberedPos)
            }
            mSelfChange = false
        }
    }

    private fun reformat(s: CharSequence, cursor: Int): String? {
        // The index of char to the leftward of the cursor.
        val curIndex = cursor - 1
        var formatted: String? = null
        mFormatter.clear()
        var lastNonSeparator: Char = 0.toChar()
        var hasCursor = false
        val codePrefix = "+${code}"
        val prefixedNumber = "$codePrefix$s"

        // Each non-separator is fed one step late. The cursor flag marks the character left of the
        // cursor, offset by the prefix, so the next pending character is fed with its position
        // remembered.
        for (i in 0 until prefixedNumber.length) {
            val c = prefixedNumber[i]
            if (PhoneNumberUtils.isNonSeparator(c)) {
                if (lastNonSeparator != 0.toChar()) {
                    formatted = getFormattedNumber(lastNonSeparator, hasCursor)
                    hasCursor = false
                }
                lastNonSeparator = c
            }
            if (i == curIndex + codePrefix.length) {
                hasCursor = true
            }
        }
        if (lastNonSeparator != 0.toChar()) {
            formatted = getFormattedNumber(lastNonSeparator, hasCursor)
        }

        // The prefix always supplies '+', so formatted is never null here.
        mFormattedLength = formatted!!.length
        return if (formatted.length > codePrefix.length) {
            if (formatted[codePrefix.length] == ' ') {
                formatted.substring(codePrefix.length + 1)
            } else {
                formatted.substring(codePrefix.length)
            }
        } else {
            // Only the prefix was formatted, so an empty string is returned.
            formatted.substring(formatted.length)
        }
    }

    private fun getFormattedNumber(
        lastNonSeparator: Char,
        hasCursor: Boolean
    ): String {
        return if (hasCursor) mFormatter.inputDigitAndRememberPosition(lastNonSeparator)
        else mFormatter.inputDigit(lastNonSeparator)
    }

    private fun stopFormatting() {
        mStopFormatting = true
        mFormatter.clear()
    }

    /**
     * Checks the changed range for a character that PhoneNumberUtils does not count as a
     * non-separator.
     */
    private fun hasSeparator(
        s: CharSequence,
        start: Int,
        count: Int
    ): Boolean {
        for (i in start until start + count) {
            val c = s[i]
            if (!PhoneNumberUtils.isNonSeparator(c)) {
                return true
            }
        }
        return false
    }
}
