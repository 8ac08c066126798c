package ru.altavan.app.ui.main.wallet.googlePay

import android.app.Activity
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import java.util.Currency
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.altavan.app.data.storage.StorageRepositoryImpl

object GooglePaymentUtils {

    private const val PAYMENTS_ENVIRONMENT = 1

    /**
     * Read once, when this object is first used. Bonus data saved to storage later is not seen
     * here, and the value may be null.
     */
    private val profileBonuses = StorageRepositoryImpl.getProfileBonuses()
    // The allowed networks to be requested. This should match the networks supported by your site.
    private val SUPPORTED_NETWORKS = listOf(
            "MASTERCARD",
            "VISA"
    )

    // The Google Pay API may return cards on file on Google.com (PAN_ONLY) and/or a device token on
    // an Android device authenticated with a 3-D Secure cryptogram (CRYPTOGRAM_3DS).
    private val SUPPORTED_METHODS = listOf(
            "PAN_ONLY",
            "CRYPTOGRAM_3DS"
    )

    // Платёжный шлюз, через который токенизируется карта
    private const val PAYMENT_GATEWAY_TOKENIZATION_NAME = "cloudpayments"

    /**
     * The merchant id comes from the stored profile bonuses, so it depends on profileBonuses
     * having been loaded before first use.
     */
    private val PAYMENT_GATEWAY_TOKENIZATION_PARAMETERS = mapOf(
            "gateway" to PAYMENT_GATEWAY_TOKENIZATION_NAME,
            "gatewayMerchantId" to profileBonuses?.cloudPaymentsPublicId
    )

    /**
     * Shared template. Callers copy it through toString() before adding fields, so it keeps only
     * the two API version keys.
     */
    private val baseRequest = JSONObject().apply {
        put("apiVersion", 2)
        put("apiVersionMinor", 0)
    }

    private val allowedCardNetworks = JSONArray(SUPPORTED_NETWORKS)
    private val allowedCardAuthMethods = JSONArray(SUPPORTED_METHODS)

    private fun gatewayTokenizationSpecification(): JSONObject {
        if (PAYMENT_GATEWAY_TOKENIZATION_PARAMETERS.isEmpty()) {
            throw RuntimeException(
                    "Please edit the Constants.java file to add gateway name and other parameters your " +
                            "processor requires")
        }

        return JSONObject().apply {
            put("type", "PAYMENT_GATEWAY")
            put("parameters", JSONObject(PAYMENT_GATEWAY_TOKENIZATION_PARAMETERS))
        }
    }

    private fun baseCardPaymentMethod(): JSONObject {
        return JSONObject().apply {

            val parameters = JSONObject().apply {
                put("allowedAuthMethods", allowedCardAuthMethods)
                put("allowedCardNetworks", allowedCardNetworks)
            }

            put("type", "CARD")
            put("parameters", parameters)
        }
    }

    private fun cardPaymentMethod(): JSONObject {
        val cardPaymentMethod = baseCardPaymentMethod()
        cardPaymentMethod.put("tokenizationSpecification", gatewayTokenizationSpecification())

        return cardPaymentMethod
    }

    /**
     * Uses the card method without a tokenization specification. Returns null if building the JSON
     * fails.
     */
    fun isReadyToPayRequest(): JSONObject? {
        return try {
            JSONObject(baseRequest.toString()).apply {
                put("allowedPaymentMethods", JSONArray().put(baseCardPaymentMethod()))
            }

        } catch (e: JSONException) {
            null
        }
    }

    /**
     * Provide Google Pay API with a payment amount, currency, and amount status.
     *
     * @return information about the requested payment.
     * @throws JSONException
     * @see com.google.android.gms.wallet.PaymentsClient.loadPaymentData
     */
    @Throws(JSONException::class)
    private fun getTransactionInfo(): JSONObject {
        var countryCode: String
        var currencyCode: String
        var totalPriceStatus: String
        try {
            // The culture is split on "-" into language and country. For example, "ru-RU" gives
            // Locale("ru", "RU"), country "RU" and currency "RUB".
            val culture = profileBonuses?.bonuses?.culture?.split("-")?.toTypedArray()
            val locale = Locale(culture?.getOrNull(0) ?: "", culture?.getOrNull(1) ?: "")
            countryCode = locale.country
            // Throws IllegalArgumentException when the locale's country has no ISO currency, which
            // selects the fallback values below.
            val currency = Currency.getInstance(locale)
            currencyCode = currency.currencyCode
            totalPriceStatus = "FINAL"
        } catch (e: IllegalArgumentException) {
            // Fallback values are used for both country and currency. The status then marks the
            // price as not known.
            countryCode = "RU"
            currencyCode = "RUB"
            totalPriceStatus = "NOT_CURRENTLY_KNOWN"
        }
        return JSONObject().apply {
            put("totalPriceStatus", totalPriceStatus)
            put("currencyCode", currencyCode)
            put("countryCode", countryCode)
            // The price sent is always "1.00" in whichever currency was chosen.
            put("totalPrice", "1.00")
        }
    }

    /**
     * Information about the merchant, optional but recommended for PRODUCTION environment.
     */
    private fun getMerchantInfo(): JSONObject {
        return JSONObject().put("merchantName", "AltaVan")
    }

    /**
     * Creates an instance of [PaymentsClient] for use in an [Activity] using the
     * configured payments environment.
     *
     * @param activity is the caller's activity.
     */
    fun createPaymentsClient(activity: Activity): PaymentsClient {
        // The environment comes from the fixed constant above. This one value selects the Google
        // Pay environment for every client created here.
        val walletOptions = Wallet.WalletOptions.Builder().setEnvironment(PAYMENTS_ENVIRONMENT).build()
        return Wallet.getPaymentsClient(activity, walletOptions)
    }

    /**
     * Builds the full request, adding the gateway tokenization specification, transaction info and
     * merchant info to a copy of the base request. Returns null if any JSON step fails.
     */
    fun getPaymentDataRequest(): JSONObject? {
        return try {
            JSONObject(baseRequest.toString()).apply {
                put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod()))
                put("transactionInfo", getTransactionInfo())
                put("merchantInfo", getMerchantInfo())
            }
        } catch (e: JSONException) {
            null
        }
    }

}
