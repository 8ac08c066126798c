/*
 * Provides one lazily created PaymentRepositoryImpl shared by all callers.
 */
package ru.altavan.app.data.repository

object PaymentRepositoryProvider {
    val instance: PaymentRepository by lazy {
        PaymentRepositoryImpl()
    }
}
