/*
 * Feeds generated QR images to the scanner screen through a camera helper and checks where each
 * decoded text leads. qrImage renders text as a black-on-white PNG with ZXing. scan grants the
 * camera permission, opens the screen and shows it the image. It then checks that the decoder read
 * the text back and idles the main looper so the result is handled. Vehicle links must start the
 * vehicle-number screen with a number, a type and a scanned flag. Other codes must start nothing
 * and show a wrong-QR dialog.
 */
package ru.altavan.app.ui.main.qr

import android.Manifest
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.altavan.app.R
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.ui.main.enter_vehicle_number.EnterVehicleNumberActivity
import standin.camera.QrCameraStandIn

/** A picture of a QR code holding [text], for the camera stand-in. */
fun qrImage(text: String): File {
    // A 200×200 module matrix in which m[x, y] is true for a dark module.
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
    val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
    // Dark modules become black pixels and light ones become white.
    for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
    // deleteOnExit removes the temp file when the JVM ends.
    return File.createTempFile("qrcode", ".png").also { ImageIO.write(img, "png", it); it.deleteOnExit() }
}

/** Scanning a QR code on the scanner screen, through the camera stand-in and the real ZXing decoder. */
@RunWith(RobolectricTestRunner::class)
class OpenByQrCodeActivityTest {

    private fun scan(text: String): OpenByQrCodeActivity {
        // The permission is granted before the screen is built, so the camera can open at start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(OpenByQrCodeActivity::class.java).setup().get()
        // show returns the decoded text, and matching it with the input proves the image itself
        // was readable.
        assertEquals(text, QrCameraStandIn.show(activity.findViewById<QRScannerView>(R.id.scannerView)!!, qrImage(text)))
        // Runs whatever the screen posted in response to the scan.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun scanningAVehicleCodeOpensTheVehicleScreen() {
        // New-style link: the last segment, "s" upper-cased; "S." marks a scooter and is dropped.
        var started = shadowOf(scan("https://go.altavan.localhost/s.100001")).nextStartedActivity
        assertEquals(EnterVehicleNumberActivity::class.java.name, started.component!!.className)
        assertEquals("100001", started.getStringExtra("vehicle_number"))
        assertEquals(VehicleModel.Type.Scooter, started.getSerializableExtra("vehicle_type"))
        assertEquals(true, started.getBooleanExtra("extra_qr_code_scanned", false))
        // Old-style link: the number is the "id" parameter, and a plain number is a bike.
        started = shadowOf(scan("https://altavan.localhost/rent?id=10000001")).nextStartedActivity
        assertEquals("10000001", started.getStringExtra("vehicle_number"))
        assertEquals(VehicleModel.Type.FreeFloat, started.getSerializableExtra("vehicle_type"))
    }

    @Test
    fun aForeignCodeOrAnOldLinkWithoutItsNumberIsRefused() {
        // One link is from another host, and one old-style link carries the number under n instead
        // of id.
        for (code in listOf("https://example.org/10000001", "https://altavan.localhost/rent?n=10000001")) {
            val activity = scan(code)
            assertNull(shadowOf(activity).nextStartedActivity)
            val found = ArrayList<View>()
            (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView
                .findViewsWithText(found, activity.getString(R.string.redirect_to_nearest_wrong_qr), View.FIND_VIEWS_WITH_TEXT)
            // Exactly one view in the dialog must carry the wrong-QR text, and the code is used as
            // the failure message.
            assertEquals(code, 1, found.size)
        }
    }
}
