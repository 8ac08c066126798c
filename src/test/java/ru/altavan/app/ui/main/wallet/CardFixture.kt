package ru.altavan.app.ui.main.wallet

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import ru.altavan.app.cloud_payments.CardCryptogram
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import standin.backend.ChargeRequest
import standin.backend.PaymentGateway
import standin.backend.StandInBackend

/** The card payments of [backend] go through from now on (its gateway declines by default). */
fun pay(backend: StandInBackend) {
    backend.paymentGateway = object : PaymentGateway {
        override fun charge(request: ChargeRequest) = true
    }
}

/** Binds a card through the repository and the bank page, as the screens do. */
fun bindCard() {
    val payments = PaymentRepositoryProvider.instance
    val r = payments.bindCard(CardCryptogram.create("4111111111111111", "1230", "123", ""), "IVAN").blockingGet()
    val (md, paRes) = bankPage(r.acsUrl, r.md, r.paReq)
    payments.post3Ds(md, paRes).blockingAwait()
    assertEquals(1, payments.getCards().blockingGet().entries.size)
}

/** What the user confirms on the bank's 3-D Secure page: its MD and PaRes fields. */
fun bankPage(acsUrl: String, md: String, paReq: String): Pair<String, String> {
    val form = FormBody.Builder().add("MD", md).add("PaReq", paReq).add("TermUrl", "https://www.google.com").build()
    val html = OkHttpClient().newCall(Request.Builder().url(acsUrl).post(form).build()).execute().body()!!.string()
    fun field(name: String) = Regex("name=\"$name\" value=\"([^\"]*)\"").find(html)!!.groupValues[1]
    return field("MD") to field("PaRes")
}
