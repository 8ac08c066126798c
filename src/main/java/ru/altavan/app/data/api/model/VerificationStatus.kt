/*
 * Lists verification states; these constants carry no annotations, so their serialized names equal
 * the constant names.
 */
package ru.altavan.app.data.api.model

enum class VerificationStatus {
    DataWaiting,
    Approved,
    NotApproved,
    InProcess,
    New
}
