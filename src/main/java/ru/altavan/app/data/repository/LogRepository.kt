/*
 * Declares the contract for sending a star rating with a comment.
 */
package ru.altavan.app.data.repository

import io.reactivex.Completable

interface LogRepository {
    fun postReview(stars: Int, comment: String): Completable
}
