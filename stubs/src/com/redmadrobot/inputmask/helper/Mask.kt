// Stand-in for input-mask-android (com.redmadrobot.inputmask), not served by any registry here: the
// members this project calls. Masks are applied for real.
package com.redmadrobot.inputmask.helper

import com.redmadrobot.inputmask.model.CaretString

/**
 * A text mask such as "[0000]-[0000]". Inside square brackets each character is a slot for one
 * input character:
 *  - `0` a digit (required), `9` a digit (optional),
 *  - `A` a letter (required), `a` a letter (optional),
 *  - `_` a letter or digit (required), `-` a letter or digit (optional).
 * Characters outside brackets are fixed separators: they are put into the formatted text but are
 * not part of the extracted value. Input characters that do not fit the next slot are dropped, and
 * input past the last slot is cut off.
 */
class Mask(format: String) {

    /**
     * @param formattedText the text laid out by the mask, with the caret moved accordingly.
     * @param extractedValue the characters that went into slots (separators left out).
     * @param complete whether every required slot got a character.
     */
    data class Result(
        val formattedText: CaretString,
        val extractedValue: String,
        val complete: Boolean
    )

    private sealed class Element {
        class Slot(val accepts: (Char) -> Boolean, val optional: Boolean, val placeholder: Char) : Element()
        class Fixed(val char: Char) : Element()
    }

    private val elements: List<Element> = parse(format)

    /**
     * Lays out [text] by the mask. With [autocomplete], separators that directly follow the last
     * entered character are appended too, when the caret is at the end of the text.
     */
    fun apply(text: CaretString, autocomplete: Boolean): Result {
        val input = text.string
        val caret = text.caretPosition.coerceIn(0, input.length)
        val caretAtEnd = caret == input.length
        val out = StringBuilder()
        val extracted = StringBuilder()
        var i = 0
        var newCaret = if (caret == 0) 0 else -1
        // Index of the first element that was not laid out; everything before it was.
        var stopIndex = elements.size

        fun advance() {
            i++
            if (newCaret < 0 && i >= caret) newCaret = out.length
        }

        loop@ for ((index, element) in elements.withIndex()) {
            when (element) {
                is Element.Fixed -> when {
                    i < input.length -> {
                        out.append(element.char)
                        // A typed separator is taken as the separator itself.
                        if (input[i] == element.char) advance()
                    }
                    autocomplete && caretAtEnd -> out.append(element.char)
                    else -> {
                        stopIndex = index
                        break@loop
                    }
                }
                is Element.Slot -> {
                    while (i < input.length && !element.accepts(input[i])) advance()
                    if (i < input.length) {
                        out.append(input[i])
                        extracted.append(input[i])
                        advance()
                    } else {
                        stopIndex = index
                        break@loop
                    }
                }
            }
        }
        val complete = elements.subList(stopIndex, elements.size)
            .none { it is Element.Slot && !it.optional }
        if (newCaret < 0 || caretAtEnd) newCaret = out.length
        return Result(CaretString(out.toString(), newCaret), extracted.toString(), complete)
    }

    /** A text that shows the mask's shape: its slots' placeholder characters and its separators. */
    internal fun placeholder(): String = buildString {
        for (element in elements) {
            when (element) {
                is Element.Fixed -> append(element.char)
                is Element.Slot -> append(element.placeholder)
            }
        }
    }

    private companion object {
        fun parse(format: String): List<Element> {
            val result = mutableListOf<Element>()
            var inBrackets = false
            for (c in format) {
                when {
                    c == '[' && !inBrackets -> inBrackets = true
                    c == ']' && inBrackets -> inBrackets = false
                    inBrackets -> result += slotFor(c)
                        ?: throw IllegalArgumentException("Unknown slot character '$c' in mask \"$format\"")
                    else -> result += Element.Fixed(c)
                }
            }
            require(!inBrackets) { "Unclosed '[' in mask \"$format\"" }
            return result
        }

        fun slotFor(c: Char): Element.Slot? = when (c) {
            '0' -> Element.Slot(Char::isDigit, optional = false, placeholder = '0')
            '9' -> Element.Slot(Char::isDigit, optional = true, placeholder = '0')
            'A' -> Element.Slot(Char::isLetter, optional = false, placeholder = 'a')
            'a' -> Element.Slot(Char::isLetter, optional = true, placeholder = 'a')
            '_' -> Element.Slot(Char::isLetterOrDigit, optional = false, placeholder = '-')
            '-' -> Element.Slot(Char::isLetterOrDigit, optional = true, placeholder = '-')
            else -> null
        }
    }
}
