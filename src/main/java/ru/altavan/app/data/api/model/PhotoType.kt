/*
 * Names three photo kinds: two passport scans and a selfie.
 */
package ru.altavan.app.data.api.model

enum class PhotoType {
    PassportScan1,
    PassportScan2,
    Selfie
}
