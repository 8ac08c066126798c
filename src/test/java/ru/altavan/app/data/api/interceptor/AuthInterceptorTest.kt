/*
 * Runs AuthInterceptor alone in an OkHttp client against a MockWebServer. The server answers
 * /connect/token with a token naming the requested grant type, and any other path with an empty
 * JSON object. Each test sets tokens through StorageRepositoryImpl and sends one request with a
 * TokenNeeded marker. It then reads every recorded request in arrival order, so any token call the
 * interceptor makes comes before the API request.
 */
package ru.altavan.app.data.api.interceptor

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.token.TokenManagerProvider

/** The marker header picks the token; tokens come from storage or from /connect/token. */
@RunWith(RobolectricTestRunner::class)
class AuthInterceptorTest {

    // the app's server_prefix points at this machine's port 8090; tokens are JWTs ("e30" is {})
    private val server = MockWebServer()
    /**
     * Grant types the token endpoint saw, in order; JUnit makes a fresh instance per test method,
     * so the list starts empty in each test.
     */
    private val grants = mutableListOf<String>()
    private val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor()).build()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/connect/token") {
                    // clone reads the form from a copy, leaving the recorded body unread so a test
                    // can still read it after takeRequest.
                    val form = request.body.clone().readUtf8()
                    val grant = Regex("grant_type=([a-z_]+)").find(form)!!.groupValues[1]
                    grants += grant
                    // The token's last segment is the grant type, so a refresh yields
                    // h.e30.refresh_token, which the tests then look for in Authorization headers
                    // and storage.
                    return MockResponse().setBody("""{"access_token":"h.e30.$grant","expires_in":3600,"refresh_token":"r2"}""")
                }
                return MockResponse().setBody("{}")
            }
        }
        // server.url below works on any port, but the interceptor's own token calls follow the
        // app's prefix, so the port has to be this one.
        server.start(8090)
    }

    @After
    fun tearDown() = server.shutdown()

    /** Sends a request with the marker and gives back the requests the server saw: token ones first. */
    private fun send(marker: String?): List<RecordedRequest> {
        val request = Request.Builder().url(server.url("/customers/profile"))
        marker?.let { request.header("TokenNeeded", it) }
        client.newCall(request.build()).execute().close()
        // takeRequest with a zero timeout gives null once the queue is empty, which ends the
        // sequence; execute is synchronous, so every request of the call has arrived by then.
        return generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()
    }

    @Test
    fun passwordMarkerSendsTheStoredUserTokenWhileItIsValid() {
        StorageRepositoryImpl.putToken("h.e30.user")
        StorageRepositoryImpl.putTokenExpiration(System.currentTimeMillis() + 60_000)
        // single() also shows that no token call was made while the stored token is still valid.
        val sent = send("password").single()
        assertEquals("Bearer h.e30.user", sent.getHeader("Authorization"))
        assertNull(sent.getHeader("TokenNeeded"))
        assertTrue(sent.getHeader("Accept-Language")!!.isNotEmpty())
    }

    @Test
    fun anExpiredUserTokenIsRefreshedAndStored() {
        StorageRepositoryImpl.putToken("h.e30.old")
        StorageRepositoryImpl.putRefreshToken("r1")
        // An expiry one millisecond in the past sends the interceptor down the refresh path.
        StorageRepositoryImpl.putTokenExpiration(System.currentTimeMillis() - 1)
        // Destructuring takes the first two requests: the refresh call, then the API call.
        val (token, sent) = send("password")
        assertEquals(listOf("refresh_token"), grants)
        assertTrue(token.body.readUtf8().contains("refresh_token=r1"))
        assertEquals("Bearer h.e30.refresh_token", sent.getHeader("Authorization"))
        assertEquals("h.e30.refresh_token", StorageRepositoryImpl.getToken())
        assertEquals("r2", StorageRepositoryImpl.getRefreshToken())
    }

    @Test
    fun clientMarkerUsesTheClientCredentialsTokenAndLangOnlyTheLanguage() {
        // the client token lives in memory for the process: fetched here, or kept from an earlier test
        val sent = send("client").last().getHeader("Authorization")
        // Comparing with whatever client token the manager now holds keeps the test valid however
        // that token got into memory; last() skips a token request if one was made.
        assertEquals("Bearer " + TokenManagerProvider.getInstance().getClientCredentialsToken().blockingGet(), sent)
        // lang adds only Accept-Language, and single() shows it makes no token call.
        val lang = send("lang").single()
        assertNull(lang.getHeader("Authorization"))
        assertTrue(lang.getHeader("Accept-Language")!!.isNotEmpty())
        // Without a marker the interceptor adds no header at all.
        assertNull(send(null).single().getHeader("Accept-Language"))
    }
}
