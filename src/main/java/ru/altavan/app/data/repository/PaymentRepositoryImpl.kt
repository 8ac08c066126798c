/*
 * Implements the payment repository by building a payment service client through ApiFactory on
 * every call and returning its Rx streams for zones, rates, cards, bonuses, deposits, debts,
 * transactions and receipts. Some calls also write their result into local storage as a side
 * effect, so later reads of stored bank cards, bonus profile or the payment flag depend on those
 * calls having succeeded first. One transaction is held in memory between setTransactionCache and
 * getTransactionCache. getUseRate uses no network call; it combines cached payment zones with
 * stored rates.
 */
package ru.altavan.app.data.repository

import io.reactivex.Completable
import io.reactivex.Single
import ru.altavan.app.data.repository.PaymentRepository.SolvencyStatus

import ru.altavan.app.data.api.ApiFactory
import ru.altavan.app.data.api.model.BindCardResponse
import ru.altavan.app.data.api.model.BonusPurchaseRequestBody
import ru.altavan.app.data.api.model.BonusesPacketsEntriesResponse
import ru.altavan.app.data.api.model.BonusesProfileResponse
import ru.altavan.app.data.api.model.CardBodyRequest
import ru.altavan.app.data.api.model.CardEntriesResponse
import ru.altavan.app.data.api.model.CardRequestBody
import ru.altavan.app.data.api.model.DeptRequestBody
import ru.altavan.app.data.api.model.PackagesResponse
import ru.altavan.app.data.api.model.PackagesResponseData
import ru.altavan.app.data.api.model.PaymentZoneEntriesResponse
import ru.altavan.app.data.api.model.PlacesMyResponse
import ru.altavan.app.data.api.model.Post3DsBody
import ru.altavan.app.data.api.model.RateResponse
import ru.altavan.app.data.api.model.RatesEntriesResponse
import ru.altavan.app.data.api.model.RatesResponse
import ru.altavan.app.data.api.model.RuleEndOrderResponse
import ru.altavan.app.data.api.model.Transaction
import ru.altavan.app.data.api.model.TransactionReceipt
import ru.altavan.app.data.api.model.TransactionsPageResponse
import ru.altavan.app.data.api.service.BikesharingPaymentService
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl

class PaymentRepositoryImpl : PaymentRepository {

    override fun getZones(): Single<PaymentZoneEntriesResponse> =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java).getZones()

    override fun getRuleEndOrder(): Single<RuleEndOrderResponse> =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java).getRuleEndOrder()

    override fun getRates(): Single<RatesEntriesResponse> =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java).getRates()

    override fun bindCard(
        cardCryptogramPacket: String,
        cardHolder: String
    ): Single<BindCardResponse> =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java)
            .bindCard(CardRequestBody(cardCryptogramPacket, cardHolder))

    /**
     * Both 3-D Secure values travel in one body, and the Completable only signals success or
     * failure, carrying no response payload.
     */
    override fun post3Ds(md: String, paRes: String): Completable =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java)
            .post3ds(Post3DsBody(md, paRes))

    override fun getBonusesPackets(): Single<BonusesPacketsEntriesResponse> =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java).getBonusesPackets()

    override fun getProfile(): Single<BonusesProfileResponse> =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java).getProfile().map {
            // The apply stores the bonus profile before the same object is emitted downstream, so
            // storage is written before any subscriber sees the value, and a failed request stores
            // nothing.
            it.apply {
                StorageRepositoryImpl.putProfileBonuses(this)
            }
        }

    override fun doPurchase(cardId: String, bonusPacketId: String): Completable =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java)
            .doPurchase(BonusPurchaseRequestBody(cardId, bonusPacketId))

    /**
     * The body receives the account id before the card id, the reverse of this method's parameter
     * order.
     */
    override fun postDebt(cardId: String, accountId: String): Completable =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java)
            .postDebt(DeptRequestBody(accountId, cardId))

    override fun getCards(): Single<CardEntriesResponse> =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java).getCards().doAfterSuccess {
            StorageRepositoryImpl.putBankCards(it.entries)
        }

    override fun cardDelete(id: String): Completable =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java).deleteCard(id)

    override fun getTransactions(pageNumber: Int): Single<TransactionsPageResponse> =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java).getTransactions(pageNumber)

    /**
     * Holds one transaction in memory for this instance only; callers share it through the
     * provider's single instance.
     */
    private var cachedTransaction: Transaction? = null

    override fun getTransactionCache(): Single<Transaction> =
        Single.fromCallable {
            cachedTransaction
        }

    override fun setTransactionCache(transaction: Transaction) {
        cachedTransaction = transaction
    }

    override fun getTransactionReceipt(transactionId: String): Single<TransactionReceipt> =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java)
            .getTransactionReceipt(transactionId)

    override fun getPlacesMy(): Single<PlacesMyResponse> =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java).getPlacesMy().map {
            // The response's payment flag is stored before the same response is emitted.
            it.also { placesMyResponse ->
                StorageRepositoryImpl.setUseApplePay(placesMyResponse.useApplePay)
            }
        }

    override fun putOnDeposit(cardId: String, depositPackageId: String): Single<BindCardResponse> =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java)
            .putOnDeposit(CardBodyRequest(cardId, depositPackageId))

    override fun refundDeposit(): Completable =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java).refundDeposit()

    override fun getDepositPackages(): Single<PackagesResponse> =
        ApiFactory.getRetrofit(BikesharingPaymentService::class.java)
            .getDepositPackages()
            .map { packageResponse: PackagesResponse ->
                packageResponse.apply {
                    // Entries are reordered ascending by maxRates, for example values 5, 1, 3
                    // become 1, 3, 5; the response object itself is changed and then emitted.
                    entries = entries.sortedBy { packagesEntry: PackagesResponseData -> packagesEntry.maxRates }
                }
            }

    /**
     * Goes through the provider's instance, so the cards are also stored by getCards; an empty
     * entries list maps to NoCard and any other to Ok, while a failed request arrives as an error,
     * not as a status.
     */
    override fun determineSolvencyStatus(): Single<SolvencyStatus> =
        PaymentRepositoryProvider.instance
            .getCards()
            .map {
                if (it.entries.isEmpty())
                    SolvencyStatus.NoCard
                else
                    SolvencyStatus.Ok
            }

    // Finds the stored rate that the given zone assigns to the given vehicle model
    override fun getUseRate(vehicleModelId: String, useZoneId: String): RatesResponse? {
        var modelRateId: String? = null

        // A zone id absent from the cached map gives null, and the safe calls below then give a
        // null model rate id.
        val paymentZoneResponse = StorageSplashRepositoryHawkImpl.getMapPaymentZones()[useZoneId]

        for (rate in StorageRepositoryImpl.getRates()) {
            val rateId: String? = rate.id

            // The zone's first rate whose bikeModelId matches is taken; this lookup does not
            // depend on the loop variable, so every iteration gets the same result.
            val modelRate: RateResponse? = paymentZoneResponse
                ?.rates
                ?.firstOrNull { it.bikeModelId == vehicleModelId }

            modelRateId = modelRate?.rateId
            // Example: the zone maps model M to rate id R2 and stored rates have ids R1, R2, so
            // the second iteration returns R2's rate; the comparison is between nullable strings,
            // so a stored rate with a null id matches when the zone gives no rate id.
            if (rateId == modelRateId)
                return rate
        }
        // Reached when no stored rate id equals the zone's rate id for the model.
        return null
    }
}
