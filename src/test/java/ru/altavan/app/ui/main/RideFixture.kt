package ru.altavan.app.ui.main

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.repository.AuthRepositoryProvider
import ru.altavan.app.data.repository.NinebotRepositoryProvider
import ru.altavan.app.data.repository.OfoLockRepositoryProvider2
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.repository.ScooterOrderingRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.domain.MainDataInitializerInteractor
import standin.backend.StandInBackend

/** Idles the main looper until [done] holds (bounded: about 10 s). */
fun idleUntil(done: () -> Boolean): Boolean {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}

/** Logs the test account in and loads the models the app keeps. */
fun logIn(backend: StandInBackend, phone: String = "79990001133") {
    AuthRepositoryProvider.instance.getSmsCode(phone).blockingGet()
    AuthRepositoryProvider.instance.auth(phone, backend.lastSmsCode(phone)!!).blockingAwait()
    MainDataInitializerInteractor().initializeMainData().blockingGet()
}

/** The rider's current activity on [id] as the app builds it, or null. */
fun activityOf(id: String): ActivityData? =
    OrderingRepositoryProvider.instance.getActivities().blockingGet().activities
        .firstOrNull { it.vehicleIdentifier == id }
        ?.let { r -> ActivityData(r, StorageRepositoryImpl.getVehicleModels().first { it.id == r.bikeModelId }) }

/** Starts a ride on bike [id] and waits until its lock reports open. */
fun startBikeRide(id: String, at: MapCoordinates, withInsurance: Boolean = false): ActivityData {
    OrderingRepositoryProvider.instance.openBikeLock(id, at, withInsurance = withInsurance).blockingGet()
    return rideRunning(id)
}

/** Starts a ride on scooter [id] and waits until the server reports it running. */
fun startScooterRide(id: String, at: MapCoordinates): ActivityData {
    ScooterOrderingRepositoryProvider.getInstance().order(id, at, false, false).blockingAwait()
    return rideRunning(id)
}

private fun rideRunning(id: String): ActivityData {
    var a: ActivityData? = null
    check(idleUntil { a = activityOf(id); a?.status?.name == "ORDERED" }) { "ride on $id did not start: ${a?.status}" }
    return a!!
}

/** Starts the stand-in backend on 8090, waiting (bounded) while another run still holds the port. */
fun startBackend(): StandInBackend {
    repeat(120) {
        try { return StandInBackend().start(8090) } catch (e: java.net.BindException) { Thread.sleep(1000) }
    }
    return StandInBackend().start(8090)
}

/** The phone stands at [at] with location on and the permissions that Bluetooth LE scans need. */
fun phoneWithBluetoothAt(at: MapCoordinates) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
    standAt(at.latitude, at.longitude)
}

/** The rider's phone stands at [lat], [lng]. */
fun standAt(lat: Double, lng: Double) {
    val lm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })
}

/** The lock repositories keep their controllers for the process; a test's app and Bluetooth end with the test. */
fun releaseLockControllers(vararg ids: String) = ids.forEach {
    OfoLockRepositoryProvider2.instance.releaseOfoLockController(it)
    NinebotRepositoryProvider.instance.releaseNinebotController(it)
}

/** FileProvider caches the roots it resolved for the process; each test's app has its own directories. */
fun clearFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
