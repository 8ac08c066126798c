// Stand-in for the app's rental backend: the wallet ({payments}) — bonus balance, deposit, cards
// bound through a 3-D Secure page, bonus packets, paying a debt, transactions and receipts, promo
// codes. Card money is a billing service: every charge is decided by a [PaymentGateway], which
// declines unless a test supplies another one.
package standin.backend

import okhttp3.mockwebserver.MockResponse
import java.util.UUID

/** What a card charge is for. */
enum class ChargePurpose { CardBinding, Deposit, BonusPacket, Debt, Ride }

/** One card charge put to the billing service. [cardId] is null while a card is being bound. */
data class ChargeRequest(
    val purpose: ChargePurpose,
    val accountId: String,
    val phone: String,
    val amount: Double,
    val cardId: String?,
    val cardNumber: String,
    val description: String
)

/** The billing service: answers whether a card charge goes through. */
interface PaymentGateway {
    fun charge(request: ChargeRequest): Boolean
}

/** The stand-in's default: no money moves, every charge is declined. */
class DecliningPaymentGateway : PaymentGateway {
    override fun charge(request: ChargeRequest): Boolean = false
}

internal class Wallet(private val b: StandInBackend) : Area {
    private val w get() = b.world
    private val s get() = w.settings

    /** A card binding waiting for its 3-D Secure answer. */
    private class PendingBinding(val md: String, val account: Account, val card: Card, val paRes: String)

    private val pending = HashMap<String, PendingBinding>()

    override fun register(r: Router) {
        r.get("payments/Profile") { c -> json(paymentProfile(c.user)) }
        r.get("payments/Deposit/packages") {
            json(obj("entries" to w.depositPackages.map {
                obj("name" to it.name, "id" to it.id, "depositAmount" to money(it.amount), "maxRates" to it.maxRates,
                    "createDateTimeUtc" to iso(w.createdAt), "modifyDateTimeUtc" to iso(w.createdAt))
            }))
        }
        r.get("payments/Bonuses/packets") {
            json(obj("entries" to w.bonusPackets.map {
                obj("name" to it.name, "id" to it.id, "cost" to money(it.cost), "bonusCharge" to money(it.bonusCharge),
                    "profit" to money(it.bonusCharge - it.cost), "createDateTimeUtc" to iso(w.createdAt), "modifyDateTimeUtc" to iso(w.createdAt))
            }))
        }
        r.get("payments/places/my") { json(obj("culture" to w.culture, "useApplePay" to false, "code" to w.cityCode)) }
        r.get("payments/Cards") { c -> json(obj("entries" to c.user.cards.map { it.json() })) }
        r.delete("payments/Cards/cards/{id}") { c ->
            if (!c.user.cards.removeIf { it.id == c.param("id") }) throw apiError("CardNotFound", "Карта не найдена", 404)
            empty()
        }
        r.post("payments/Cloudpayments/card") { c -> bindCard(c) }
        r.post("payments/Cloudpayments/post3ds") { c -> post3ds(c) }
        r.get("acs", Access.PUBLIC) { c -> acsPage(c.query("MD"), c.query("PaReq"), c.query("TermUrl")) }
        r.post("acs", Access.PUBLIC) { c -> acsPage(c.form["MD"], c.form["PaReq"], c.form["TermUrl"]) }
        r.post("payments/deposit/charge") { c -> chargeDeposit(c) }
        r.post("payments/deposit/refund") { c -> refundDeposit(c.user); empty() }
        r.post("payments/Bonuses/purchase") { c -> buyPacket(c); empty() }
        r.post("payments/Bonuses/debt") { c -> payDebt(c); empty() }
        r.get("payments/Transactions/my") { c -> transactions(c) }
        r.get("payments/Transactions/my/receipt/{id}") { c ->
            val t = c.user.transactions.firstOrNull { it.id == c.param("id") && it.hasReceipt }
                ?: throw apiError("ReceiptNotFound", "Чек не найден", 404)
            json(obj("model" to obj("additionalData" to obj("ofdReceiptUrl" to "${c.base}receipts/${t.id}"))))
        }
        r.get("receipts/{id}", Access.PUBLIC) { c -> receiptPage(c.param("id")) }
        r.post("payments/profile/promocode") { c ->
            val (code, bonus) = promo(c)
            json(obj("promoCode" to code, "bonus" to obj("value" to round2(bonus).toString(), "culture" to "ru-RU",
                "value100" to (bonus * 100).toInt(), "valueFormatted" to rub(bonus)), "succeeded" to true))
        }
        r.post("customers/profile/promocode") { c -> promo(c); json(obj("success" to true)) }
    }

    // ---- money movements ------------------------------------------------------------------------

    /** Puts a card charge to the gateway; a gateway that throws counts as a decline. */
    fun charge(a: Account, purpose: ChargePurpose, amount: Double, card: Card?, description: String, number: String = card?.number ?: ""): Boolean {
        val ok = try {
            b.paymentGateway.charge(ChargeRequest(purpose, a.id, "+${a.phone}", round2(amount), card?.id, number, description))
        } catch (e: Exception) {
            b.log("payment gateway failed: $e")
            false
        }
        b.log("card charge ${rub(amount)} for $purpose (+${a.phone}): ${if (ok) "accepted" else "declined"}")
        return ok
    }

    fun creditBonuses(a: Account, amount: Double, comment: String) {
        a.bonuses = round2(a.bonuses + amount)
        a.transactions += Txn(w.nextId().toString(), comment, b.now(), null, null, bonuses = amount)
    }

    private fun card(a: Account, id: String?): Card =
        a.cards.firstOrNull { it.id == id } ?: throw apiError("ErrorInvalidCard", "Карта не найдена")

    private fun declined(what: String): Fail = apiError("PaymentTransactionError", "Платёж отклонён банком: $what")

    private fun paymentProfile(a: Account) = obj(
        "bonuses" to money(a.bonuses), "deposit" to money(a.deposit), "maxRateLimit" to b.orders.maxRates(a),
        "maxRateForDeposit" to (w.depositPackages.firstOrNull { it.id == a.depositPackageId }?.maxRates ?: 0),
        "depositPackageId" to a.depositPackageId, "enrollBonusesOnlyAfterSeconds" to s.enrollBonusesOnlyAfterSeconds,
        "rateFreeSeconds" to s.rateFreeSeconds, "depositAutoRefundDays" to s.depositAutoRefundDays,
        "cloudPaymentsPublicId" to s.cloudPaymentsPublicId, "bonusAccountLimit" to s.bonusAccountLimit,
        "lastPurchase" to a.lastPurchase?.let { obj("amount" to money(it.debit ?: 0.0), "dateTimeUtc" to iso(it.created), "vendorId" to w.cityCode) }
    )

    // ---- binding a card with 3-D Secure ---------------------------------------------------------

    /**
     * The CloudPayments cryptogram starts with a version, the first 6 and last 4 digits and the
     * expiry (YYMM); anything else still binds, with digits made up from the packet.
     */
    private fun bindCard(c: Call): MockResponse {
        val a = c.user
        val packet = c.json.str("cardCryptogramPacket")?.trim().orEmpty()
        if (packet.length < 8) throw apiError("ErrorInvalidCard", "Неверные данные карты")
        val m = Regex("^0\\d(\\d{6})(\\d{4})(\\d{2})(\\d{2})").find(packet)
        val bin = m?.groupValues?.get(1) ?: "4${(hashInt(packet) % 100000).toString().padStart(5, '0')}"
        val last4 = m?.groupValues?.get(2) ?: (hashInt("l4$packet") % 10000).toString().padStart(4, '0')
        val expiry = m?.let {
            java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply {
                clear(); set(2000 + it.groupValues[3].toInt(), it.groupValues[4].toInt().coerceIn(1, 12) - 1, 28)
            }.timeInMillis
        } ?: (b.now() + 3L * 365 * 24 * 3600 * 1000)
        val type = when (bin[0]) { '4' -> "Visa"; '5' -> "MasterCard"; '2' -> "Mir"; else -> "Unknown" }
        val holder = c.json.str("cardHolder")?.takeIf { it.isNotBlank() } ?: "CARD HOLDER"
        val card = Card("card-${w.nextId()}", type, holder, "${bin.take(4)} ${bin.substring(4)}** **** $last4", expiry, b.now())
        val md = UUID.randomUUID().toString().replace("-", "")
        // Under 3-D Secure the PaRes is a signed message from the card issuer. Here it is only a
        // hex string derived from the MD. It is kept in `pending`, and `post3ds` compares it byte
        // for byte with what the app sends back.
        val paRes = hashBytes("pares:$md").take(16).joinToString("") { String.format("%02x", it) }
        pending[md] = PendingBinding(md, a, card, paRes)
        // Under 3-D Secure the PaReq is a message the ACS must be able to read. Here it is plain
        // Base64 text carrying the MD, the check amount and the last four digits, and `acsPage`
        // only copies it into an HTML comment.
        val paReq = java.util.Base64.getEncoder().encodeToString("PaReq;md=$md;amount=${s.cardCheckAmount};card=$last4".toByteArray())
        return json(obj("needSecure3D" to true, "acsUrl" to "${c.base}acs", "paReq" to paReq, "md" to md))
    }

    /** The bank's page: a form with MD and PaRes that posts back to the TermUrl the app sent. */
    private fun acsPage(md: String?, paReq: String?, termUrl: String?): MockResponse {
        val p = md?.let { pending[it] }
        fun esc(v: String) = v.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
        // A real 3-D Secure ACS authenticates the cardholder before it releases a PaRes. This page
        // asks for nothing: for any known MD it serves a form already holding the stored PaRes.
        // The form posts to whatever TermUrl was given, or to about:blank if none was.
        val body = if (p == null) {
            "<h3>Платёж не найден</h3><p>Неизвестный MD.</p>"
        } else {
            val target = termUrl?.takeIf { it.isNotBlank() } ?: "about:blank"
            """<h3>Подтверждение платежа</h3>
<p>Карта ${esc(p.card.number)}, сумма ${rub(s.cardCheckAmount)}.</p>
<form name="form" action="${esc(target)}" method="POST">
<input type="hidden" name="MD" value="${esc(p.md)}">
<input type="hidden" name="PaRes" value="${esc(p.paRes)}">
<input type="submit" value="Подтвердить">
</form>
<!-- PaReq: ${esc(paReq ?: "")} -->"""
        }
        return text("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>3-D Secure</title></head><body>\n$body\n</body></html>\n", "text/html", if (p == null) 404 else 200)
    }

    private fun post3ds(c: Call): MockResponse {
        val a = c.user
        val md = c.json.str("md")
        val p = md?.let { pending[it] }?.takeIf { it.account === a } ?: throw apiError("PaymentTransactionError", "Неизвестная транзакция 3-D Secure")
        pending.remove(md)
        if (p.paRes != c.json.str("paRes")) throw apiError("PaymentTransactionError", "3-D Secure не пройден")
        if (!charge(a, ChargePurpose.CardBinding, s.cardCheckAmount, null, "Проверка карты ${p.card.number}", p.card.number)) {
            throw declined("карта не привязана")
        }
        a.cards += p.card
        a.transactions += Txn(w.nextId().toString(), "Привязка карты", b.now(), "RegisterCard", p.card,
            debit = s.cardCheckAmount, credit = s.cardCheckAmount, payedStatus = "Refunded", invoiceNumber = w.nextId())
        return empty()
    }

    // ---- deposit, packets, debt -----------------------------------------------------------------

    private fun chargeDeposit(c: Call): MockResponse {
        val a = c.user
        val pkg = w.depositPackages.firstOrNull { it.id == c.json.str("depositPackageId") } ?: throw apiError("DepositPackageNotFound", "Пакет депозита не найден")
        val card = card(a, c.json.str("cardId"))
        val due = round2(pkg.amount - a.deposit)
        if (due > 0) {
            if (!charge(a, ChargePurpose.Deposit, due, card, "Депозит «${pkg.name}»")) throw declined("депозит не внесён")
            a.transactions += Txn(w.nextId().toString(), "Депозит «${pkg.name}»", b.now(), "Deposit", card, debit = due,
                payedStatus = "Holded", invoiceNumber = w.nextId())
            a.deposit = pkg.amount
        }
        a.depositPackageId = pkg.id
        return json(obj("needSecure3D" to false, "acsUrl" to "", "paReq" to "", "md" to ""))
    }

    private fun refundDeposit(a: Account) {
        if (a.deposit <= 0) throw apiError("DepositNotFound", "Депозита нет")
        if (a.rentals.isNotEmpty()) throw apiError("DepositInUse", "Депозит можно вернуть после окончания аренд")
        a.transactions += Txn(w.nextId().toString(), "Возврат депозита", b.now(), "Deposit", a.cards.firstOrNull(), credit = a.deposit,
            payedStatus = "Refunded", invoiceNumber = w.nextId())
        a.deposit = 0.0
        a.depositPackageId = null
    }

    private fun buyPacket(c: Call) {
        val a = c.user
        val packet = w.bonusPackets.firstOrNull { it.id == c.json.str("bonusPacketId") } ?: throw apiError("BonusPacketNotFound", "Пакет не найден")
        val card = card(a, c.json.str("cardId"))
        if (!charge(a, ChargePurpose.BonusPacket, packet.cost, card, "Пакет «${packet.name}»")) throw declined("пакет не куплен")
        val t = Txn(w.nextId().toString(), "Пакет «${packet.name}»", b.now(), "PurchaseBonusesPack", card, debit = packet.cost,
            bonuses = packet.bonusCharge, invoiceNumber = w.nextId())
        a.transactions += t
        a.lastPurchase = t
        a.bonuses = round2(a.bonuses + packet.bonusCharge)
    }

    private fun payDebt(c: Call) {
        val a = c.user
        val claimed = c.json.str("accountId").orEmpty()
        if (claimed.isNotEmpty() && claimed != a.id) throw apiError("AccountMismatch", "Нельзя оплатить чужой долг", 403)
        val card = card(a, c.json.str("cardId"))
        val debt = round2(-a.bonuses)
        if (debt <= 0) return
        if (!charge(a, ChargePurpose.Debt, debt, card, "Погашение задолженности")) throw declined("долг не погашен")
        a.transactions += Txn(w.nextId().toString(), "Погашение задолженности", b.now(), "RepayDebt", card, credit = debt, invoiceNumber = w.nextId())
        a.bonuses = 0.0
    }

    // ---- history and promo ----------------------------------------------------------------------

    private fun transactions(c: Call): MockResponse {
        val page = maxOf(1, c.query("cPage")?.toIntOrNull() ?: 1)
        val size = (c.query("iOnPage")?.toIntOrNull() ?: 10).coerceAtLeast(1)
        val list = c.user.transactions.filter {
            when (c.query("filter")) {
                "Bonus" -> it.bonuses != null || it.debitBonus != null
                "Card" -> it.card != null
                else -> true
            }
        }.sortedByDescending { it.created }.let { if (c.query("transaction")?.endsWith(":asc", true) == true) it.reversed() else it }
        val entries = list.drop((page - 1) * size).take(size).map { t ->
            obj("id" to t.id, "comment" to t.comment, "createDateTimeUtc" to iso(t.created),
                "debit" to t.debit?.let(::money), "credit" to t.credit?.let(::money), "invoiceNumber" to t.invoiceNumber,
                "invoicePayedStatus" to t.payedStatus, "invoiceStatus" to "Completed",
                "cardNumber" to (t.card?.number ?: ""), "cardType" to (t.card?.type ?: ""), "cardExpDate" to t.card?.expDate?.let(::iso),
                "cardStatus" to (if (t.card != null) "Active" else ""), "invoiceType" to t.invoiceType,
                "receipt" to (if (t.hasReceipt) t.id else null), "bonuses" to t.bonuses?.let(::money), "debitBonus" to t.debitBonus?.let(::money))
        }
        return json(obj("totalPages" to (list.size + size - 1) / size, "totalItems" to list.size, "currentPage" to page,
            "itemsOnPage" to size, "entries" to entries))
    }

    private fun receiptPage(id: String): MockResponse {
        val (a, t) = w.accounts.values.asSequence().flatMap { a -> a.transactions.asSequence().map { a to it } }
            .firstOrNull { it.second.id == id && it.second.hasReceipt } ?: throw apiError("ReceiptNotFound", "Чек не найден", 404)
        val amount = t.debit ?: t.credit ?: 0.0
        return text("""<!DOCTYPE html><html><head><meta charset="utf-8"><title>Кассовый чек № ${t.invoiceNumber}</title></head><body>
<h3>Кассовый чек № ${t.invoiceNumber}</h3><p>${iso(t.created)}</p><p>${t.comment}</p><p>Итого: ${rub(amount)}</p>
<p>Карта ${t.card?.number ?: ""}, покупатель +${a.phone}</p><p>${w.cityName}: стенд, чек не фискальный.</p></body></html>
""", "text/html")
    }

    /** Applies a promo code once per account; returns the code and the bonus it gave. */
    private fun promo(c: Call): Pair<String, Double> {
        val a = c.user
        val code = c.json.str("promoCode")?.trim()?.uppercase().orEmpty()
        val bonus = w.promoCodes[code] ?: throw apiError("PromoCodeNotFound", "Промокод «$code» не найден")
        if (!a.usedPromoCodes.add(code)) throw apiError("PromoCodeAlreadyUsed", "Промокод «$code» уже активирован")
        creditBonuses(a, bonus, "Промокод $code")
        return code to bonus
    }
}
