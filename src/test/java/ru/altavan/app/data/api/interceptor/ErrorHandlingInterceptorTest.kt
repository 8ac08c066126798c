/*
 * Sends canned JSON bodies through ErrorHandlingInterceptor and checks either which exception the
 * call throws and what it carries, or that the body comes back unchanged. call enqueues one
 * response per request, so each call consumes exactly the body it was given.
 */
package ru.altavan.app.data.api.interceptor

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import ru.altavan.app.data.api.exception.BikeAlreadyBooked
import ru.altavan.app.data.api.exception.BikeOfoAvailableOnlyViaBluetoothException
import ru.altavan.app.data.api.exception.NeedUpgradeDepositException
import ru.altavan.app.data.api.exception.ScooterAvailableViaBluetooth
import ru.altavan.app.data.api.exception.ServerException
import ru.altavan.app.data.api.exception.UserBlockedException
import ru.altavan.app.data.api.exception.WrongSmsCodeException

class ErrorHandlingInterceptorTest {

    private val server = MockWebServer()
    private val client = OkHttpClient.Builder().addInterceptor(ErrorHandlingInterceptor()).build()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Most bodies go out with a 400 status; the pass-through test also sends a 200.
     */
    private fun call(body: String, code: Int = 400): String {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        // Error bodies make the interceptor throw during execute, before the body is read here.
        return client.newCall(Request.Builder().url(server.url("/")).build()).execute().body()!!.string()
    }

    /**
     * Catching Throwable also catches the AssertionError from fail, so a missing exception fails
     * the type check with a message naming AssertionError and the body.
     */
    private inline fun <reified T : Throwable> thrownBy(body: String): T = try {
        call(body)
        fail("nothing thrown for $body")
        throw AssertionError()
    } catch (e: Throwable) {
        assertTrue("${e::class.java} for $body", e is T)
        e as T
    }

    /**
     * a holds first and an empty string, b holds nothing, c holds second; the expected
     * first\nsecond shows that empty entries are dropped and the rest are joined by newlines.
     */
    private fun errors(result: String, extra: String = "") =
        """{"errors":[{"key":"a","value":["first",""]},{"key":"b","value":[]},{"key":"c","value":["second"]}],"result":"$result"$extra}"""

    @Test
    fun resultCodesBecomeTheirExceptionsWithTheJoinedMessages() {
        assertEquals("first\nsecond", thrownBy<BikeAlreadyBooked>(errors("BikeAlreadyBooked")).message)
        // ErrorRateMaxLimit with a package gives the deposit exception, carrying that package id.
        val deposit = thrownBy<NeedUpgradeDepositException>(errors("ErrorRateMaxLimit", ""","nearDepositPackage":"p2""""))
        assertEquals("p2", deposit.depositId)
        // without a package the limit is a plain server error
        assertEquals(ServerException::class.java,
            thrownBy<ServerException>(errors("ErrorRateMaxLimit", ""","nearDepositPackage":null"""))::class.java)
        // Exact class checks rule out subclasses: a null package and an unknown code both give the
        // base ServerException.
        assertEquals(ServerException::class.java, thrownBy<ServerException>(errors("SomethingElse"))::class.java)
    }

    @Test
    fun bluetoothOnlyVehiclesAreSplitByLockDriver() {
        // lockDriver picks the type: the ofo driver gives the ofo exception with its
        // bluetoothTokenHash, and the ninebot driver gives ScooterAvailableViaBluetooth.
        val ofo = thrownBy<BikeOfoAvailableOnlyViaBluetoothException>(
            errors("BikeAvailableOnlyViaBluetooth", ""","lockDriver":"driver.bike.lock.offo.api","bluetoothTokenHash":77"""))
        assertEquals(77, ofo.bluetoothTokenHash)
        thrownBy<ScooterAvailableViaBluetooth>(
            errors("BikeAvailableOnlyViaBluetooth", ""","lockDriver":"driver.scooter.ninebot.api""""))
    }

    @Test
    fun oauthErrorsTellAWrongCodeFromABlockedUser() {
        // invalid_grant with a description is a wrong code, with the description as its message;
        // without a description it is a blocked user.
        assertEquals("Код устарел",
            thrownBy<WrongSmsCodeException>("""{"error":"invalid_grant","error_description":"Код устарел"}""").message)
        thrownBy<UserBlockedException>("""{"error":"invalid_grant"}""")
    }

    @Test
    fun answersWithoutErrorsOrWithAKeyPassUnchanged() {
        assertEquals("""{"id":"1","errors":[]}""", call("""{"id":"1","errors":[]}""", 200))
        // A top-level key lets the body through despite its errors and the 400 status.
        val keyed = """{"errors":[{"key":"k","value":["v"]}],"key":"k"}"""
        assertEquals(keyed, call(keyed))
    }
}
