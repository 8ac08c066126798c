// Stand-in for the app's rental backend: sign-in and accounts. SMS codes are written to the log
// (no SMS gateway), /connect/token issues unsigned JWTs (password, refresh_token and
// client_credentials grants), and the customers service keeps the profile.
package standin.backend

import okhttp3.mockwebserver.MockResponse
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

internal class Auth(private val b: StandInBackend) : Area {
    private val w get() = b.world
    private val random = SecureRandom()

    private class SmsCode(val code: String, val expiresAt: Long)
    private class Session(val subject: String, val accountId: String?, val expiresAt: Long)

    private val codes = HashMap<String, SmsCode>()
    /** Every code issued, last one per phone; kept after use so tests can still read it. */
    private val lastCodes = HashMap<String, String>()
    private val sessions = HashMap<String, Session>()
    private val refreshTokens = HashMap<String, String>()

    override fun register(r: Router) {
        r.post("auth/mobile/code", Access.CLIENT) { sendCode(it) }
        r.post("connect/token", Access.PUBLIC) { token(it) }
        r.get("customers/profile") { json(profileJson(it.user, it.base)) }
        r.post("customers/profile") { saveProfile(it) }
        r.post("customers/profile/email") { c -> setEmail(c.user, c.json.str("email"), c.base); empty() }
        r.get("customers/profile/email/confirm", Access.PUBLIC) { confirmEmail(it) }
        r.post("customers/profile/passportphoto") { passportPhoto(it) }
        r.post("customers/profile/agreetermsofuse") { c ->
            c.user.agreedTerms = true
            if (c.user.status == "New") c.user.status = "DataWaiting"
            empty()
        }
        r.post("customers/profile/device") { c ->
            c.user.device = c.json
            b.log("device of ${c.user.phone}: ${c.json}")
            empty()
        }
    }

    // ---- SMS code and tokens --------------------------------------------------------------------

    private fun digits(phone: String) = phone.filter(Char::isDigit)

    fun lastCode(phone: String): String? = lastCodes[digits(phone)]

    private fun sendCode(c: Call): MockResponse {
        val phone = digits(c.json.str("phoneNumber") ?: "")
        if (phone.length !in 10..15) throw apiError("InvalidPhoneNumber", "Неверный номер телефона")
        val length = w.settings.smsCodeLength
        val code = (1..length).map { random.nextInt(10) }.joinToString("")
        codes[phone] = SmsCode(code, System.currentTimeMillis() + w.settings.smsCodeTtlSeconds * 1000L)
        lastCodes[phone] = code
        println("SMS code for +$phone: $code")
        return json(obj("smsCodeLength" to length))
    }

    private fun token(c: Call): MockResponse {
        val f = c.form
        val scopes = (f["scope"] ?: "").split(' ').filter { it.isNotEmpty() }
        return when (f["grant_type"]) {
            "password" -> {
                val phone = digits(f["username"] ?: "")
                val sent = codes[phone]
                if (sent == null || sent.expiresAt < System.currentTimeMillis() || sent.code != f["password"]) {
                    throw oauthError("invalid_grant", if (sent == null) "Запросите код из смс" else "Неверный код из смс")
                }
                if (phone in w.settings.blockedPhones) throw oauthError("invalid_grant", null)
                codes.remove(phone)
                val account = w.accountByPhone(phone) ?: createAccount(phone)
                val refresh = UUID.randomUUID().toString().replace("-", "")
                refreshTokens[refresh] = account.id
                issue(account.id, account.id, scopes, f["client_id"], refresh)
            }
            "refresh_token" -> {
                val refresh = f["refresh_token"] ?: ""
                val account = refreshTokens[refresh]?.let { w.accounts[it] } ?: throw oauthError("invalid_grant", "Недействительный refresh_token")
                if (account.phone in w.settings.blockedPhones) throw oauthError("invalid_grant", null)
                issue(account.id, account.id, scopes, f["client_id"], refresh)
            }
            "client_credentials" -> {
                val client = f["client_id"]?.takeIf { it.isNotEmpty() } ?: throw oauthError("invalid_client", "client_id missing")
                issue(client, null, scopes, client, null)
            }
            else -> throw oauthError("unsupported_grant_type", "grant_type ${f["grant_type"]} is not supported")
        }
    }

    private fun createAccount(phone: String): Account {
        val a = Account(UUID.randomUUID().toString(), phone, b.now())
        w.accounts[a.id] = a
        if (w.settings.welcomeBonus > 0) b.wallet.creditBonuses(a, w.settings.welcomeBonus, "Приветственные бонусы")
        b.log("new account ${a.id} for +$phone")
        return a
    }

    /** An unsigned JWT ({"alg":"none"}) with sub, scope (JSON array), exp; the app reads but never verifies it. */
    private fun issue(subject: String, accountId: String?, scopes: List<String>, clientId: String?, refresh: String?): MockResponse {
        val now = System.currentTimeMillis()
        val lifetime = w.settings.tokenLifetimeSeconds
        sessions.entries.removeIf { it.value.expiresAt < now }
        val enc = Base64.getUrlEncoder().withoutPadding()
        val header = enc.encodeToString(gson.toJson(obj("alg" to "none", "typ" to "JWT")).toByteArray())
        val claims = obj(
            "nbf" to now / 1000, "iat" to now / 1000, "exp" to now / 1000 + lifetime, "iss" to "stand-in",
            "aud" to scopes.filter { it.endsWith(".api") }, "client_id" to clientId, "sub" to subject,
            "scope" to scopes, "jti" to UUID.randomUUID().toString()
        )
        val jwt = header + "." + enc.encodeToString(gson.toJson(claims).toByteArray()) + "."
        // grace of 30 s so a token used right at the app's own expiry mark still passes
        sessions[jwt] = Session(subject, accountId, now + (lifetime + 30) * 1000L)
        return json(obj("access_token" to jwt, "expires_in" to lifetime, "token_type" to "Bearer",
            "refresh_token" to refresh, "scope" to scopes.joinToString(" ")))
    }

    private fun session(token: String?): Session? =
        token?.let { sessions[it] ?: clientSession(it) }?.takeIf { it.expiresAt >= System.currentTimeMillis() }

    /** A client token of an earlier run of this server (the app keeps its client token in memory). */
    private fun clientSession(token: String): Session? = runCatching {
        val claims = gson.fromJson(String(Base64.getUrlDecoder().decode(token.split(".")[1])), Map::class.java)
        val client = claims["client_id"] as String
        if (claims["iss"] != "stand-in" || claims["sub"] != client) return null
        Session(client, null, (claims["exp"] as Double).toLong() * 1000)
    }.getOrNull()

    private fun bearer(c: Call) = c.request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()

    /** Any valid token (client or user) for calls the app makes with the client token. */
    fun requireToken(c: Call) {
        val s = session(bearer(c)) ?: throw unauthorized("valid bearer token required")
        c.account = s.accountId?.let { w.accounts[it] }
    }

    fun requireUser(c: Call): Account = userOf(bearer(c)) ?: throw unauthorized("user token required")

    /** The account of a user access token (also used for the websocket's ?authtoken=). */
    fun userOf(token: String?): Account? = session(token)?.accountId?.let { w.accounts[it] }

    // ---- profile --------------------------------------------------------------------------------

    fun profileJson(a: Account, base: String): Map<String, Any?> {
        val orders = a.orders
        val distance = orders.sumOf { trackLength(it.track) }
        return obj(
            "id" to a.id, "surname" to a.surname, "name" to a.name, "patronymic" to a.patronymic,
            "phoneNumber" to "+${a.phone}", "email" to a.email, "emailConfirmed" to a.emailConfirmed,
            "birthDateUtc" to a.birthDate?.let(::iso), "relativePhotoUrl" to a.avatar,
            "registrationDate" to iso(a.registered), "confirmEmailBonus" to w.settings.confirmEmailBonus.toInt().toString(),
            "statistics" to obj(
                "distance" to round2(distance),
                "kcal" to round2(orders.sumOf { trackLength(it.track) / 1000 * it.vehicle.model.kcalPerKm }),
                "elapsedSeconds" to orders.sumOf { ((it.endedAt ?: 0) - (it.startedAt ?: 0)) / 1000.0 },
                "tripCount" to orders.size
            ),
            "status" to a.status,
            "bonuses" to money(a.bonuses),
            "deposit" to obj("value" to a.deposit.toInt(), "culture" to "ru-RU", "value100" to (a.deposit * 100).toInt(), "valueFormatted" to rub(a.deposit)),
            "isAgreeTermsOfUse" to a.agreedTerms,
            "passportImages" to a.passportImages.map { obj("path" to it.path, "type" to it.type, "isGood" to true) },
            "supportEmail" to w.supportEmail,
            "rssUrl" to base + "news/rss",
            "newsUrl" to base + "news/newsApi.php",
            "instagram" to w.instagram,
            "lastOrderZoneName" to a.orders.lastOrNull()?.let { o -> w.useZonesAt(o.customerLocation ?: o.vehicle.location).firstOrNull()?.name }
        )
    }

    private fun saveProfile(c: Call): MockResponse {
        val a = c.user
        val j = c.json
        j.str("name")?.takeIf { it.isNotBlank() }?.let { full ->
            val parts = full.trim().split(Regex("\\s+"))
            a.name = parts[0]
            if (parts.size > 1) a.surname = parts.drop(1).joinToString(" ")
        }
        j.str("surname")?.let { a.surname = it }
        parseDate(j.str("birthDateUtc"))?.let { a.birthDate = it }
        w.storeFile("avatars/${a.id}", j.str("avatarBase64"))?.let { a.avatar = it }
        j.str("email")?.takeIf { it.isNotBlank() && it != a.email }?.let { setEmail(a, it, c.base) }
        return empty()
    }

    private fun setEmail(a: Account, email: String?, base: String) {
        if (email == null || !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw apiError("InvalidEmail", "Неверный адрес e-mail")
        if (email == a.email && a.emailConfirmed) return
        a.email = email
        a.emailConfirmed = false
        a.emailCode = UUID.randomUUID().toString().replace("-", "").take(12)
        b.log("e-mail confirmation link for $email: ${base}customers/profile/email/confirm?code=${a.emailCode}")
    }

    private fun confirmEmail(c: Call): MockResponse {
        val code = c.query("code")
        val a = w.accounts.values.firstOrNull { it.emailCode != null && it.emailCode == code }
            ?: throw apiError("InvalidCode", "Ссылка подтверждения недействительна", 404)
        a.emailConfirmed = true
        a.emailCode = null
        if (!a.emailBonusGiven && w.settings.confirmEmailBonus > 0) {
            a.emailBonusGiven = true
            b.wallet.creditBonuses(a, w.settings.confirmEmailBonus, "Бонус за подтверждение e-mail")
        }
        return json(obj("email" to a.email, "emailConfirmed" to true, "errors" to emptyList<Any>(), "succeeded" to true))
    }

    private fun passportPhoto(c: Call): MockResponse {
        val a = c.user
        val type = c.json.str("passportScanType")?.takeIf { it in listOf("PassportScan1", "PassportScan2", "Selfie") }
            ?: throw apiError("InvalidScanType", "Неизвестный тип документа")
        val path = w.storeFile("passport/${a.id}", c.json.str("passportImage")) ?: throw apiError("InvalidPhoto", "Фото не распознано")
        a.passportImages.removeAll { it.type == type }
        a.passportImages += PassportImage(type, path)
        if (a.status in listOf("New", "DataWaiting", "NotApproved") && a.passportImages.size == 3) {
            a.status = if (w.settings.autoApproveDocuments) "Approved" else "InProcess"
        } else if (a.status == "New") a.status = "DataWaiting"
        return empty()
    }
}
