/*
 * Supplies a single, lazily created NewsRepositoryImpl that all callers share.
 */
package ru.altavan.app.data.repository

object NewsRepositoryProvider {

    val instance: NewsRepository by lazy { NewsRepositoryImpl() }
}
