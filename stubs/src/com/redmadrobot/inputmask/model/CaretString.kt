// Stand-in for input-mask-android (com.redmadrobot.inputmask), not served by any registry here: the
// members this project calls. Masks are applied for real.
package com.redmadrobot.inputmask.model

/** A text with the caret (cursor) position in it, 0..string.length. */
data class CaretString(val string: String, val caretPosition: Int)
