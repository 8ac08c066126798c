/*
 * Replaces the scanner's default viewfinder with one that dims the camera preview and leaves a
 * clear rounded square over the framing area. The laser line stays on and no border is drawn.
 */
package ru.altavan.app.ui.main.reportProblem.qrCode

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

class QRScannerView(context: Context, attributes: AttributeSet) :
    ZXingScannerView(context, attributes) {

    override fun createViewFinderView(context: Context?): IViewFinder {
        return CustomViewFinderView(context!!)
    }

    private class CustomViewFinderView : ViewFinderView {

        /**
         * Turns on the square frame and the laser. The overlay uses alpha 64 of 255, about a
         * quarter opaque. transparentPaint uses CLEAR, so drawing with it erases pixels.
         */
        constructor(context: Context) : super(context) {
            setSquareViewFinder(true)
            setLaserEnabled(true)
            overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            overlayPaint.color = Color.parseColor("#181920")
            overlayPaint.alpha = 64
            transparentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            transparentPaint.alpha = 0
            transparentPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        /**
         * Same setup for inflation from XML attributes. Both constructors must assign the two
         * paints because the fields have no initializer.
         */
        constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
            setSquareViewFinder(true)
            setLaserEnabled(true)
            overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            overlayPaint.color = Color.parseColor("#181920")
            overlayPaint.alpha = 64
            transparentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            transparentPaint.alpha = 0
            transparentPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        // Dims the whole view and cuts a transparent rounded window over the framing rect
        override fun drawViewFinderMask(canvas: Canvas) {
            canvas.drawPaint(overlayPaint)
            val framingRect = framingRect
            // Drawing the rounded rect with the CLEAR paint cuts a hole in the overlay painted
            // just before, so the order of these two draws matters.
            canvas.drawRoundRect(RectF(framingRect), 10.toDp(), 10.toDp(), transparentPaint)
        }

        /**
         * Left empty, so no border lines are drawn.
         */
        override fun drawViewFinderBorder(canvas: Canvas) {}

        private val transparentPaint: Paint
        private val overlayPaint: Paint
    }
}
