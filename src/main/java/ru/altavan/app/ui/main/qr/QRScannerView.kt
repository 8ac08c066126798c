/*
 * Replaces the scanner's default viewfinder with one that darkens the whole view and cuts a
 * rounded transparent window over the framing rectangle. It keeps the square frame and laser but
 * draws no border. ZXingScannerView calls createViewFinderView to get this finder, and the
 * finder's mask and border hooks do the drawing.
 */
package ru.altavan.app.ui.main.qr

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet

import me.dm7.barcodescanner.core.IViewFinder
import me.dm7.barcodescanner.core.ViewFinderView
import me.dm7.barcodescanner.zxing.ZXingScannerView

import ru.altavan.app.toDp

class QRScannerView @JvmOverloads constructor(
    context: Context,
    attributes: AttributeSet
) : ZXingScannerView(context, attributes) {

    /**
     * context must be non-null here, or the !! throws.
     */
    override fun createViewFinderView(context: Context?): IViewFinder = CustomViewFinderView(context!!)

    private class CustomViewFinderView : ViewFinderView {
        private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val transparentPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Both constructors apply the same setup: a square frame, the laser, a translucent overlay
        // paint, and a paint that clears pixels.
        constructor(context: Context) : super(context) {
            setSquareViewFinder(true)
            setLaserEnabled(true)
            with(overlayPaint) {
                color = Color.parseColor("#181920")
                alpha = 0x40
            }
            with(transparentPaint) {
                alpha = 0
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }
        }

        constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
            setSquareViewFinder(true)
            setLaserEnabled(true)
            with(overlayPaint) {
                color = Color.parseColor("#181920")
                alpha = 0x40
            }
            with(transparentPaint) {
                alpha = 0
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }
        }

        // Paints the overlay over the whole canvas, then clears a rounded rectangle with corner
        // radius 10.toDp() at framingRect, so the camera image shows through only inside the
        // frame.
        override fun drawViewFinderMask(canvas: Canvas) {
            canvas.run {
                drawPaint(overlayPaint)
                drawRoundRect(
                    RectF(framingRect),
                    10.toDp().toFloat(),
                    10.toDp().toFloat(),
                    transparentPaint
                )
            }
        }

        // Left empty so that no frame border is drawn.
        override fun drawViewFinderBorder(canvas: Canvas) {}
    }
}
