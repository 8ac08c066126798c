// Stand-in for Fotoapparat 2.x (io.fotoapparat), not served by any registry here: the members this
// project calls. There is no camera behind it: a stand-in camera device takes plain placeholder
// pictures.
package io.fotoapparat.selector

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.LensPosition

/** Picks a flash mode from those the camera has, or null if none suits. */
typealias FlashSelector = Iterable<Flash>.() -> Flash?

/** Picks a camera from those the device has, or null if none suits. */
typealias LensPositionSelector = Iterable<LensPosition>.() -> LensPosition?

/** Picks a JPEG quality from the range the camera supports, or null if none suits. */
typealias QualitySelector = IntRange.() -> Int?

/** Picks an ISO value from those the camera supports, or null if none suits. */
typealias SensorSensitivitySelector = Iterable<Int>.() -> Int?

private fun <T> pick(wanted: T): Iterable<T>.() -> T? = { firstOrNull { it == wanted } }

fun off(): FlashSelector = pick(Flash.Off)

fun autoFlash(): FlashSelector = pick(Flash.Auto)

fun autoRedEye(): FlashSelector = pick(Flash.AutoRedEye)

fun torch(): FlashSelector = pick(Flash.Torch)

fun back(): LensPositionSelector = pick(LensPosition.Back)

fun front(): LensPositionSelector = pick(LensPosition.Front)

/** The given quality, if the camera supports it. */
fun manualJpegQuality(quality: Int): QualitySelector = { if (quality in this) quality else null }

/** The highest ISO the camera supports. */
fun highestSensorSensitivity(): SensorSensitivitySelector = { maxOrNull() }

/** The first non-null answer of [functions], tried in order. */
fun <Input, Output> firstAvailable(vararg functions: Input.() -> Output?): Input.() -> Output? = {
    functions.asSequence().mapNotNull { it(this) }.firstOrNull()
}
