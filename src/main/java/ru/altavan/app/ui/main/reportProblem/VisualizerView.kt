/*
 * Draws a scrolling bar chart of audio amplitudes, one vertical bar every LINE_WIDTH pixels,
 * centred on the view's middle line. Values arrive through addAmplitude, either from the caller or
 * from the Visualizer set up by setPlayer, and onDraw renders the kept list. The list exists only
 * after the first onSizeChanged, so clear, addAmplitude and onDraw need a layout pass first.
 */
package ru.altavan.app.ui.main.reportProblem

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.media.audiofx.Visualizer
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import ru.altavan.app.R

class VisualizerView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val LINE_WIDTH = 10
    private val LINE_SCALE = 75
    private var amplitudes: MutableList<Float>? = null

    private val linePaint = Paint()

    private var visualizer: Visualizer? = null

    private var widthView = 0
    private var heightView = 0

    init {
        linePaint.color = ContextCompat.getColor(context, R.color.colorPrimary)
        linePaint.strokeWidth = LINE_WIDTH.toFloat()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        widthView = w
        heightView = h
        // Starts a new, empty list on every size change, dropping the bars collected at the old
        // size.
        amplitudes = ArrayList(width / LINE_WIDTH)
    }

    fun clear() {
        amplitudes!!.clear()
    }

    fun addAmplitude(amplitude: Float) {
        amplitudes!!.add(amplitude)

        // Keeps size times LINE_WIDTH below the width. At width 500, adding the 50th value removes
        // the oldest, leaving 49 bars.
        if (amplitudes!!.size * LINE_WIDTH >= width) {
            amplitudes!!.removeAt(0)
        }
    }

    override fun onDraw(canvas: Canvas) {
        var currentX = 0
        val centerY = height / 2
        for (amplitude in amplitudes!!) {
            currentX += LINE_WIDTH
            // Bar length is amplitude / 75, split evenly around centerY. An amplitude of 7500
            // gives a 100-pixel bar from centerY - 50 to centerY + 50, and the first bar sits at x
            // = 10.
            canvas.drawLine(
                currentX.toFloat(), centerY + amplitude / LINE_SCALE / 2,
                currentX.toFloat(), centerY - amplitude / LINE_SCALE / 2, linePaint
            )
        }
    }

    fun setColor(color: Int) {
        linePaint.color = color
    }

    /**
     * Bars here are always LINE_WIDTH apart, so the bar density the playback screen asks for has
     * no effect.
     */
    fun setDensity(density: Float) {}

    /**
     * Follows the output of the given audio session: each waveform capture adds its peak as one
     * bar, scaled like a recorder amplitude (0..32767).
     */
    fun setPlayer(audioSessionId: Int) {
        visualizer?.release()
        visualizer = Visualizer(audioSessionId).apply {
            captureSize = Visualizer.getCaptureSizeRange()[0]
            setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                override fun onWaveFormDataCapture(v: Visualizer, waveform: ByteArray, samplingRate: Int) {
                    // Samples are unsigned 8-bit values centred on 128, so the peak lies in
                    // 0..128.
                    val peak = waveform.maxOfOrNull { Math.abs((it.toInt() and 0xFF) - 128) } ?: 0
                    post { if (amplitudes != null) { addAmplitude(peak * 256f); invalidate() } }
                }

                override fun onFftDataCapture(v: Visualizer, fft: ByteArray, samplingRate: Int) {}
            }, Visualizer.getMaxCaptureRate() / 2, true, false)
            enabled = true
        }
    }

    override fun onDetachedFromWindow() {
        visualizer?.release()
        visualizer = null
        super.onDetachedFromWindow()
    }
}
