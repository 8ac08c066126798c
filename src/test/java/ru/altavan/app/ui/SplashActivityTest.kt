/*
 * Starts SplashActivity under Robolectric with StandInBackend on port 8090 and checks where it
 * goes in five cases: with no session, with a refresh token the backend refuses, after a real
 * login, from a vehicle link and from a tapped alarm push. The top-level idleUntil, also used by
 * the login screen tests, spins the main looper until an asynchronous answer has had its effect.
 * Each test then checks the next activity's intent and what the splash saved in storage.
 */
package ru.altavan.app.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.altavan.app.data.repository.AuthRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.storage.StorageRepositoryProvider
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl
import ru.altavan.app.ui.main.alarmMode.AlarmModeActivity
import ru.altavan.app.ui.main.map.MapActivity
import standin.backend.StandInBackend

/** Waits (bounded) for the backend's answer to reach the main thread. */
fun idleUntil(done: () -> Boolean): Boolean {
    // 200 rounds with 50 ms sleeps give up after about ten seconds and return false, so callers
    // wrap the call in assertTrue.
    repeat(200) {
        // idle runs the tasks queued on the main looper so far, including results posted from
        // background threads.
        shadowOf(Looper.getMainLooper()).idle()
        // done is checked after each idle, so it sees that round's effects.
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        backend = StandInBackend().start(8090)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() = backend.shutdown()

    /**
     * setup runs the activity through create, start and resume, so the splash has begun its work
     * before the wait.
     */
    private fun startedFromSplash(intent: Intent? = null) = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get().let { splash ->
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so the lambda keeps it in next
        // instead of asking twice.
        assertTrue(idleUntil { next = shadowOf(splash).nextStartedActivity; next != null })
        next!!
    }

    @Test
    fun withoutSessionGoesToMapUnauthorized() {
        val next = startedFromSplash()
        assertEquals(MapActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("is_auth", false))
        assertTrue(StorageSplashRepositoryHawkImpl.getMapRules().isNotEmpty())
    }

    @Test
    fun sessionTheServerRefusesCountsAsNone() {
        StorageRepositoryProvider.getInstance().putRefreshToken("revoked")
        val next = startedFromSplash()
        assertTrue(next.getBooleanExtra("is_auth", false))
        // The refused refresh token is removed from storage.
        assertTrue(StorageRepositoryProvider.getInstance().getRefreshToken().isNullOrEmpty())
    }

    @Test
    fun sessionLoadsMainDataThenGoesToMap() {
        val phone = "79991112233"
        AuthRepositoryProvider.instance.getSmsCode(phone).blockingGet()
        // The repository login stores the tokens the splash then finds.
        AuthRepositoryProvider.instance.auth(phone, backend.lastSmsCode(phone)!!).blockingAwait()
        assertFalse(StorageRepositoryProvider.getInstance().getRefreshToken().isNullOrEmpty())

        val next = startedFromSplash()
        assertEquals(MapActivity::class.java.name, next.component!!.className)
        assertTrue(next.hasExtra("extra_vehicle_number_scanned"))
        // Profile, rates, vehicle models, order rules and zones have all been saved for the
        // logged-in session.
        assertNotNull(StorageSplashRepositoryHawkImpl.getProfile())
        assertTrue(StorageRepositoryImpl.getRates().isNotEmpty())
        assertTrue(StorageRepositoryImpl.getVehicleModels().isNotEmpty())
        assertTrue(StorageSplashRepositoryHawkImpl.getModelOrderRules().isNotEmpty())
        assertTrue(StorageSplashRepositoryHawkImpl.getUsesZones().isNotEmpty())
    }

    @Test
    fun aLinkOpensTheVehicle() {
        val phone = "79991112244"
        AuthRepositoryProvider.instance.getSmsCode(phone).blockingGet()
        AuthRepositoryProvider.instance.auth(phone, backend.lastSmsCode(phone)!!).blockingAwait()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://go.altavan.localhost/s.100001"))
        // the manifest sends such links to the splash screen
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)!!
        assertEquals(SplashActivity::class.java.name, target.activityInfo.name)
        // The link's last path segment, s.100001, reaches the map upper-cased as S.100001.
        assertEquals("S.100001", startedFromSplash(link).getStringExtra("extra_vehicle_number_scanned"))
    }

    @Test
    fun aTappedAlarmPushOpensTheAlarmOverTheMap() {
        // A push tapped in the tray starts the launcher screen with the push's data as extras.
        val push = Intent().putExtra("OBJECT_TYPE", "AlarmZone").putExtra("OBJECT_ID", "10000001")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, push).setup().get()
        // Waits for the splash to finish rather than for one started activity, because it starts
        // two.
        assertTrue(idleUntil { splash.isFinishing })
        // Reading until null drains every start; the expected list shows that MapActivity was
        // started before AlarmModeActivity, so the alarm opens over the map.
        val started = generateSequence { shadowOf(splash).nextStartedActivity }.toList() // the newest first
        assertEquals(listOf(AlarmModeActivity::class.java.name, MapActivity::class.java.name), started.map { it.component!!.className })
        // OBJECT_ID arrives as ALARM_KEY_NUMBER_VEHICLE, as it does in the notification tap
        // intent.
        assertEquals("10000001", started[0].getStringExtra("ALARM_KEY_NUMBER_VEHICLE"))
    }
}
