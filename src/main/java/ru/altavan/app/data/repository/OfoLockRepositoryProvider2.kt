/*
 * Creates one OfoLockRepository2Impl lazily, the first time instance is read.
 */
package ru.altavan.app.data.repository

object OfoLockRepositoryProvider2 {
    val instance: OfoLockRepository2 by lazy { OfoLockRepository2Impl() }
}
