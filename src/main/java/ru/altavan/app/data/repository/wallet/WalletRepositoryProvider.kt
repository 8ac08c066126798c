/*
 * Supplies one WalletRepositoryImpl, built lazily when instance is first read.
 */
package ru.altavan.app.data.repository.wallet

object WalletRepositoryProvider {

    val instance: WalletRepository by lazy {
        WalletRepositoryImpl()
    }

}
