/*
 * Carries the bonus and deposit balances together with rate, deposit, refund and payment settings.
 */
package ru.altavan.app.data.api.model

/**
 * Every parameter except lastPurchase has a default, so callers must pass lastPurchase;
 * maxRateLimit defaults to 3.
 */
class BonusesProfileResponse (
    val bonuses: BonusesResponse = BonusesResponse(),
    val deposit: BonusesResponse = BonusesResponse(),
    val maxRateLimit: Int = 3,
    val maxRateForDeposit: Int = 0,
    val depositPackageId: String? = null,
    val enrollBonusesOnlyAfterSeconds: Int = 0,
    val rateFreeSeconds: Int = 0,
    val depositAutoRefundDays: Int = 0,
    val cloudPaymentsPublicId: String = "",
    val bonusAccountLimit: Int = 0,
    val lastPurchase: LastPurchaseResponse?,
)
