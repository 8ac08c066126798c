/*
 * Carries a review's star count and comment as a request body.
 */
package ru.altavan.app.data.api.model

data class ReviewRequestBody(
    val stars: Int,
    val comment: String
)
