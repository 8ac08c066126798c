/*
 * Drives the app's real login path against StandInBackend on port 8090: request an SMS code, then
 * log in with the code the backend issued. The stored token is then used for the profile, the main
 * data load and a vehicle list. The second test checks that any other code fails with
 * WrongSmsCodeException.
 */
package ru.altavan.app.data.repository

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.altavan.app.data.api.exception.WrongSmsCodeException
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.domain.MainDataInitializerInteractor
import ru.altavan.app.utils.JwtUtils
import standin.backend.StandInBackend

/** The app's own repositories, ApiFactory, interceptors and token manager against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class StandInBackendSessionTest {

    private val backend = StandInBackend()
    private val phone = "79990001122"

    @Before
    fun setUp() {
        backend.start(8090)
    }

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun logInWithTheIssuedCodeThenListVehicles() {
        val auth = AuthRepositoryProvider.instance
        assertTrue(auth.getSmsCode(phone).blockingGet().codeLength > 0)
        auth.auth(phone, backend.lastSmsCode(phone)!!).blockingAwait()

        val token = StorageRepositoryImpl.getToken()!!
        assertTrue(JwtUtils.isScopeRelevant(token))
        val profile = ProfileRepositoryProvider.getInstance().getProfile().blockingGet()
        // Only the last ten digits are compared, 9990001122 here, so the profile may keep the
        // number with or without its leading 7.
        assertTrue(profile.phoneNumber.endsWith(phone.takeLast(10)))

        MainDataInitializerInteractor().initializeMainData().blockingGet()
        val bikes = OrderingRepositoryProvider.instance.getFreeBicyclesV4(56.4846, 84.9476, 5000.0).blockingFirst()
        assertTrue(bikes.isNotEmpty())
    }

    @Test
    fun aWrongCodeIsRefused() {
        val auth = AuthRepositoryProvider.instance
        auth.getSmsCode(phone).blockingGet()
        // Uses 1111 if the issued code is 0000 and 0000 otherwise, so the code can never match.
        val wrong = if (backend.lastSmsCode(phone) == "0000") "1111" else "0000"
        // blockingGet on the Completable returns its error, or null on success, and null would
        // fail the class check.
        val error = auth.auth(phone, wrong).blockingGet()
        assertEquals(WrongSmsCodeException::class.java, error?.javaClass)
    }
}
