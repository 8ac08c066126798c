// Stand-in for Google Pay (com.google.android.gms.wallet, play-services-wallet), not served by any
// registry here: the members this project calls. Google Pay is not available through it.
package com.google.android.gms.wallet

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Wallet {

    /** Options for [getPaymentsClient]; made with [Builder]. */
    class WalletOptions private constructor(
        /** The Google Pay environment, e.g. 1 for production or 3 for test. */
        internal val environment: Int
    ) {
        class Builder {
            private var environment = 1

            fun setEnvironment(environment: Int): Builder = apply { this.environment = environment }

            fun build(): WalletOptions = WalletOptions(environment)
        }
    }

    /** A client for [activity]; Google Pay is unavailable through it. */
    @JvmStatic
    fun getPaymentsClient(activity: Activity, options: WalletOptions): PaymentsClient =
        PaymentsClient(activity, options)
}

/** A Google Pay client. This stand-in has no Google Pay service behind it. */
class PaymentsClient internal constructor(
    @Suppress("unused") private val activity: Activity,
    @Suppress("unused") private val options: Wallet.WalletOptions
) {
    /** Whether Google Pay can pay here: never, through this stand-in. */
    fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Tasks.forResult(false)
}

/** The request of [PaymentsClient.isReadyToPay], from the Google Pay API's JSON. */
class IsReadyToPayRequest private constructor(@Suppress("unused") private val json: String) {
    companion object {
        @JvmStatic
        fun fromJson(json: String): IsReadyToPayRequest = IsReadyToPayRequest(json)
    }
}
