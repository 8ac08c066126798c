/*
 * Plain holder pairing a points amount with a WalletType value.
 */
package ru.altavan.app.data.api.model

class OnboardingFinishEvent(
    val points: Double,
    val walletType: WalletType
)
