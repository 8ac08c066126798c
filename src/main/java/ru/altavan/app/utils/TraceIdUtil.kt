/*
 * Makes one random trace ID per process and appends it below a message in smaller, lighter text.
 */
package ru.altavan.app.utils

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan

import androidx.core.content.ContextCompat

import kotlin.random.Random

import ru.altavan.app.App
import ru.altavan.app.R

object TraceIdUtil {

    private fun randomTraceId(): String {
        val charPool = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        // Draws 10 characters from 36 letters and digits.
        return (1..10)
            .map { Random.nextInt(0, charPool.length).let(charPool::get) }
            .joinToString("")
    }

    /**
     * The ID is made on first use and reused after that.
     */
    val TRACE_ID by lazy { randomTraceId() }

    fun appendTraceId(string: String) = SpannableString("$string\n" + TRACE_ID).apply {
        // The span starts at the newline. For "Error", the full text has 16 characters and the
        // span covers 5 to 16.
        val startSpan = string.length
        val endSpan = this.length
        setSpan(ForegroundColorSpan(ContextCompat.getColor(App.context, R.color.light_grey)), startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSpan(RelativeSizeSpan(0.75f), startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
