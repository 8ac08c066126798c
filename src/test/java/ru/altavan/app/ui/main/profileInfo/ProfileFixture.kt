package ru.altavan.app.ui.main.profileInfo

import android.content.pm.ProviderInfo
import android.os.Bundle
import android.os.Looper
import java.time.Duration
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.altavan.app.R
import ru.altavan.app.data.repository.AuthRepositoryProvider
import standin.backend.Rental
import standin.backend.StandInBackend

/** Idles the main looper until [done] holds (at most about 10 s). */
fun waitFor(done: () -> Boolean): Boolean {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}

/** Logs [phone] in through the app's own repository. */
fun logInAs(backend: StandInBackend, phone: String) {
    AuthRepositoryProvider.instance.getSmsCode(phone).blockingGet()
    AuthRepositoryProvider.instance.auth(phone, backend.lastSmsCode(phone)!!).blockingAwait()
}

/** The app's "${packageName}.provider" FileProvider, which Robolectric does not install from a manifest. */
fun installFileProvider() {
    val app = RuntimeEnvironment.getApplication()
    val info = ProviderInfo().apply {
        authority = "${app.packageName}.provider"; name = FileProvider::class.java.name
        packageName = app.packageName; applicationInfo = app.applicationInfo
        grantUriPermissions = true; exported = false
        metaData = Bundle().apply { putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths) }
    }
    // FileProvider keeps the roots it read per authority in a static map, which outlives a test's data folders
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    shadowOf(app.packageManager).addOrUpdateProvider(info)
    Robolectric.buildContentProvider(FileProvider::class.java).create(info)
}

/** Finished trips of [phone], one an hour back from now; the backend has no call that makes them directly. */
fun seedTrips(backend: StandInBackend, phone: String, count: Int, insured: Boolean = false): List<String> = synchronized(backend.lock) {
    val account = backend.world.accounts.values.first { it.phone.endsWith(phone.takeLast(10)) }
    val vehicle = backend.world.vehicles.values.first()
    (1..count).map { i ->
        Rental("trip-$i", account, vehicle, emptyList()).apply {
            startedAt = backend.now() - i * 3_600_000L; endedAt = startedAt!! + 600_000L; status = "NA"; withInsurance = insured
            account.orders.add(0, this)
        }.id
    }
}
