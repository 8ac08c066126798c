/*
 * Holds shared constants in an interface's companion object, read as Const.name:
 * DecimalFormat-style number patterns, an integer code and a support phone string.
 */
package ru.altavan.app

interface Const {
    companion object {
        const val patternDistance = "###,###.##"
        const val patternInteger = "###,###"
        const val patternDistanceMoreThenThousand = "###,###.#"
        const val patternDistanceMoreThen100Thousand = "###,###"
        const val patternPrice = "###,###.##"
        const val patternKcal = "###,###"
        const val DAMAGE_VEHICLE = 103
        const val supportPhone = "88000000000"
    }
}
