/*
 * Holds one lazily created TokenManagerImpl, built once under a lock and shared by all callers.
 */
package ru.altavan.app.data.token

object TokenManagerProvider {

    @get:JvmName("lazyInstance") private val instance: TokenManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        TokenManagerImpl()
    }

    fun getInstance(): TokenManager = this.instance
}
