// Stand-in for the phone camera behind me.dm7's ZXingScannerView (a device): instead of preview
// frames, the run supplies an image file. The real ZXing decoder reads it with the view's formats,
// and the result goes to the handler the screen gave the view (setResultHandler), which the view
// clears before the call, as after a decoded preview frame.
package standin.camera

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import java.io.File
import javax.imageio.ImageIO
import me.dm7.barcodescanner.zxing.ZXingScannerView

object QrCameraStandIn {

    /** Decodes [image] and delivers it to [view]'s handler; returns the text, or null if nothing was read. */
    fun show(view: ZXingScannerView, image: File): String? {
        val picture = ImageIO.read(image)
        val pixels = picture.getRGB(0, 0, picture.width, picture.height, null, 0, picture.width)
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))
        val result: Result = try {
            MultiFormatReader().decode(bitmap, mapOf(DecodeHintType.POSSIBLE_FORMATS to view.formats))
        } catch (e: Exception) {
            return null
        }
        val field = ZXingScannerView::class.java.getDeclaredField("mResultHandler").apply { isAccessible = true }
        val handler = field.get(view) as ZXingScannerView.ResultHandler? ?: return null
        field.set(view, null)
        handler.handleResult(result)
        return result.text
    }
}
