/*
 * Lists the three kinds of passport image: two scans and a selfie.
 */
package ru.altavan.app.data.api.model

enum class PassportImageType {
    PassportScan1,
    PassportScan2,
    Selfie
}
