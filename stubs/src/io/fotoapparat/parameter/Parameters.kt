// Stand-in for Fotoapparat 2.x (io.fotoapparat), not served by any registry here: the members this
// project calls. There is no camera behind it: a stand-in camera device takes plain placeholder
// pictures.
package io.fotoapparat.parameter

/** Flash modes. */
sealed class Flash {
    object Off : Flash()
    object Auto : Flash()
    object AutoRedEye : Flash()
    object Torch : Flash()
}

/** Which camera. */
sealed class LensPosition {
    object Back : LensPosition()
    object Front : LensPosition()
}
