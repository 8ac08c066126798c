/*
 * Retrofit wallet calls: bonus packets and purchases, deposit charge and refund, rates, cards,
 * debt, transactions with receipts, promo codes and places. All calls except getRuleEndOrder and
 * getZones use the password token; those two send client. Completable calls report only success,
 * while Single calls emit one parsed body.
 */
package ru.altavan.app.data.api.service

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import ru.altavan.app.data.api.model.BindCardResponse
import ru.altavan.app.data.api.model.BonusPurchaseRequestBody
import ru.altavan.app.data.api.model.BonusesPacketsEntriesResponse
import ru.altavan.app.data.api.model.BonusesProfileResponse
import ru.altavan.app.data.api.model.CardBodyRequest
import ru.altavan.app.data.api.model.CardEntriesResponse
import ru.altavan.app.data.api.model.CardRequestBody
import ru.altavan.app.data.api.model.DeptRequestBody
import ru.altavan.app.data.api.model.PackagesResponse
import ru.altavan.app.data.api.model.PaymentZoneEntriesResponse
import ru.altavan.app.data.api.model.PlacesMyResponse
import ru.altavan.app.data.api.model.Post3DsBody
import ru.altavan.app.data.api.model.RatesEntriesResponse
import ru.altavan.app.data.api.model.RuleEndOrderResponse
import ru.altavan.app.data.api.model.TransactionReceipt
import ru.altavan.app.data.api.model.TransactionsPageResponse
import ru.altavan.app.data.api.model.wallet.promocode.PromoCodeRequestBody
import ru.altavan.app.data.api.model.wallet.promocode.PromoPaymentResponse

interface BikesharingPaymentService {

    @GET("Bonuses/packets")
    @Headers("TokenNeeded: password")
    fun getBonusesPackets(): Single<BonusesPacketsEntriesResponse>

    @GET("Deposit/packages")
    @Headers("TokenNeeded: password")
    fun getDepositPackages(): Single<PackagesResponse>

    @POST("Bonuses/purchase")
    @Headers("TokenNeeded: password")
    fun doPurchase(@Body body: BonusPurchaseRequestBody): Completable

    /**
     * Charges a deposit from a CardBodyRequest and parses the same BindCardResponse type that
     * bindCard returns.
     */
    @POST("deposit/charge")
    @Headers("TokenNeeded: password")
    fun putOnDeposit(@Body body: CardBodyRequest): Single<BindCardResponse>

    /**
     * Sends a POST with no body. The Completable only signals whether the refund request
     * succeeded.
     */
    @POST("deposit/refund")
    @Headers("TokenNeeded: password")
    fun refundDeposit(): Completable

    @GET("Rates")
    @Headers("TokenNeeded: password")
    fun getRates(): Single<RatesEntriesResponse>

    @GET("Profile")
    @Headers("TokenNeeded: password")
    fun getProfile(): Single<BonusesProfileResponse>

    @GET("Cards")
    @Headers("TokenNeeded: password")
    fun getCards(): Single<CardEntriesResponse>


    /**
     * The card id is URL-encoded into the path, so reserved characters in it stay inside one
     * segment.
     */
    @DELETE("Cards/cards/{id}")
    @Headers("TokenNeeded: password")
    fun deleteCard(@Path("id") id: String): Completable

    @POST("Cloudpayments/card")
    @Headers("TokenNeeded: password")
    fun bindCard(@Body body: CardRequestBody): Single<BindCardResponse>

    @POST("Cloudpayments/post3ds")
    @Headers("TokenNeeded: password")
    fun post3ds(@Body body: Post3DsBody): Completable

    @POST("Bonuses/debt")
    @Headers("TokenNeeded: password")
    fun postDebt(@Body body: DeptRequestBody): Completable

    @GET("RuleEndOrder")
    @Headers("TokenNeeded: client")
    fun getRuleEndOrder(): Single<RuleEndOrderResponse>

    /**
     * Uses the same zones path as BikesharingLocationService.getZones, but resolves it against
     * this service's base URL and parses a PaymentZoneEntriesResponse.
     */
    @GET("zones")
    @Headers("TokenNeeded: client")
    fun getZones(): Single<PaymentZoneEntriesResponse>

    /**
     * With the defaults, getTransactions() sends cPage=1, iOnPage=10, filter=All and
     * transaction=StartDateTimeUtc:desc. Pages here hold 10 entries, against 6 for orders.
     */
    @GET("Transactions/my")
    @Headers("TokenNeeded: password")
    fun getTransactions(
        @Query("cPage") cPage: Int = 1,
        @Query("iOnPage") iOnPage: Int = 10,
        @Query("filter") transactionFilterType: TransactionFilterType = TransactionFilterType.All,
        @Query("transaction") transaction: String = "StartDateTimeUtc:desc"
    ): Single<TransactionsPageResponse>

    @GET("Transactions/my/receipt/{id}")
    @Headers("TokenNeeded: password")
    fun getTransactionReceipt(@Path("id") transactionId: String): Single<TransactionReceipt>

    /**
     * Posts to profile/promocode like BikesharingProfileService.activatePromoCode, but parses a
     * PromoPaymentResponse instead.
     */
    @POST("profile/promocode")
    @Headers("TokenNeeded: password")
    fun activatePromoCodeFromPayment(@Body body: PromoCodeRequestBody): Single<PromoPaymentResponse>

    @GET("places/my")
    @Headers("TokenNeeded: password")
    fun getPlacesMy(): Single<PlacesMyResponse>

    /**
     * Retrofit sends these constants as query text by their names, so the exact casing All, Bonus
     * and Card reaches the server. Renaming a constant changes the request.
     */
    enum class TransactionFilterType {
        All, Bonus, Card
    }
}
