// The host's part of the start command (README): starts the stand-in backend, then Robolectric
// creates App (HostApp, robolectric.properties) and the manifest's launcher activity and drives
// it like a phone: follows the screens it opens, prints each screen reached with its texts and
// saves it as a PNG (Robolectric's native graphics). With -Dlauncher.phone=<number> it goes on:
// login, the number, the SMS code from the backend's log, and on to the map.
//   mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dlauncher.phone=9991234567]
// Not a test: its name keeps it out of `mvn test`'s default run.
package standin.launcher

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.altavan.app.R
import ru.altavan.app.ui.login.phone.EnterPhoneActivity
import standin.backend.StandInBackend
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val out = File(System.getProperty("launcher.out") ?: "target/screens").apply { mkdirs() }
    private var shot = 0

    @Test
    fun run() {
        val backend = generateSequence { runCatching { StandInBackend().start(8090) }.onFailure { Thread.sleep(1000) }.getOrNull() }
            .take(120).firstOrNull() ?: error("port 8090 stays busy") // other runs may hold it for a while
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION) // the user allows location
            var screen = follow(open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))
            val phone = System.getProperty("launcher.phone") ?: return
            val login = screen.findViewById<View>(R.id.loginButton)
            screen = follow(if (login?.isShown == true) screen.also { login.performClick() } else open(Intent(app, EnterPhoneActivity::class.java)))
            listOf(R.id.agreement_check, R.id.over_year_old_check, R.id.use_your_helmet_check, R.id.use_working_transport_check)
                .forEach { screen.findViewById<CheckBox>(it)!!.performClick() }
            screen.findViewById<EditText>(R.id.editText_carrierNumber)!!.setText(phone)
            show(screen)
            screen.findViewById<View>(R.id.buttonNext)!!.performClick()
            screen = follow(screen)
            val code = backend.lastSmsCode(phone.filter(Char::isDigit).let { if (it.length == 10) "7$it" else it })
            println("SMS code from the backend's log: $code")
            screen.findViewById<EditText>(R.id.editTextSmsCode)?.setText(code ?: return)
            follow(screen)
        } finally {
            backend.shutdown()
        }
    }

    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().get()

    /** Idles the app, opening each screen it starts, until nothing happens for 3 s (at most 60 s); prints the top one. */
    private fun follow(start: Activity): Activity {
        var top = start
        var quiet = 0
        var left = 1200
        while (quiet < 60 && left-- > 0) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(top).nextStartedActivity
            if (next == null) { quiet++; Thread.sleep(50); continue }
            quiet = 0
            top = open(next)
        }
        return top.also { show(it) }
    }

    private fun show(screen: Activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // lets view animations finish
        println("=== screen: ${screen.javaClass.simpleName}${if (screen.isFinishing) " (finishing)" else ""}")
        texts(screen.window.decorView).forEach { println("  $it") }
        val dialog = ShadowDialog.getLatestDialog() as Dialog?
        if (dialog?.isShowing == true) {
            println("  [dialog]"); dialog.window?.decorView?.let { texts(it) }?.forEach { println("    $it") }
        }
        val root = screen.window.decorView
        val w = root.width.takeIf { it > 0 } ?: 1080
        val h = root.height.takeIf { it > 0 } ?: 1920
        if (root.width == 0) { root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)); root.layout(0, 0, w, h) }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(out, "%02d-%s.png".format(++shot, screen.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.path}")
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && (v.text.isNotBlank() || v.hint != null) ->
            listOf("${v.javaClass.simpleName}: ${v.text.ifBlank { "(${v.hint})" }}${if (v is CheckBox && v.isChecked) " [x]" else ""}")
        else -> emptyList()
    }
}
