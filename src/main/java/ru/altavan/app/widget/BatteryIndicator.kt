/*
 * Shows a battery icon in an inflated layout, picking one of five vector drawables from a level
 * and a set of thresholds. Every constructor runs initializeView, which inflates the layout and
 * loads all icons, so they are ready before setBatteryLevel is called. setPercentage only stores
 * new thresholds, and the image changes on the next setBatteryLevel call. That call uses a
 * two-icon full/medium scale, or a three-colour scale when fbCharge is true.
 */
package ru.altavan.app.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import ru.altavan.app.R

class BatteryIndicator : LinearLayout {

    private var maxBatteryLevelPercentage = 40
    private var currentBatteryLevel = 100

    private lateinit var maxBatteryIcon : VectorDrawableCompat
    private lateinit var mediumBatteryIcon : VectorDrawableCompat

    private var greenCharge = 60
    private var yellowCharge = 30

    private lateinit var greenBatteryIcon : VectorDrawableCompat
    private lateinit var yellowBatteryIcon : VectorDrawableCompat
    private lateinit var redBatteryIcon : VectorDrawableCompat

    constructor (context: Context) : super(context) {
        initializeView()
    }

    constructor (context: Context, attrs: AttributeSet) : super(context, attrs) {
        initializeView()
    }

    constructor (context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initializeView()
    }

    constructor (context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initializeView()
    }

    private fun initializeView() {
        inflate(context, R.layout.battery_level_indicator, this)

        // The !! makes a drawable that fails to load throw during construction instead of leaving
        // a lateinit field unset.
        maxBatteryIcon = VectorDrawableCompat.create(resources, R.drawable.ic_battery_level_full, context.theme)!!
        mediumBatteryIcon = VectorDrawableCompat.create(resources, R.drawable.ic_battery_level_medium, context.theme)!!

        greenBatteryIcon = VectorDrawableCompat.create(resources, R.drawable.ic_charge_full, context.theme)!!
        yellowBatteryIcon = VectorDrawableCompat.create(resources, R.drawable.ic_charge_medium, context.theme)!!
        redBatteryIcon = VectorDrawableCompat.create(resources, R.drawable.ic_charge_low, context.theme)!!
    }

    fun setPercentage (maxPercentage: Int, greenPercentage: Int, yellowPercentage: Int) {
        maxBatteryLevelPercentage = maxPercentage
        greenCharge = greenPercentage
        yellowCharge = yellowPercentage
    }

    fun setBatteryLevel (level: Int, fbCharge: Boolean = false) {
        currentBatteryLevel = level

        val icon: VectorDrawableCompat

        if (fbCharge) {
            // With the defaults green 60 and yellow 30, level 75 gives green, 45 gives yellow, and
            // 20 or any negative value gives red.
            when {
                level >= greenCharge -> icon = greenBatteryIcon
                yellowCharge <= level && greenCharge > level -> icon = yellowBatteryIcon
                else -> icon = redBatteryIcon
            }
        } else {
            // With the default threshold 40, level 40 or more shows the full icon and 39 or less
            // shows the medium one.
            icon = if (level >= maxBatteryLevelPercentage) maxBatteryIcon else mediumBatteryIcon
        }

        // If the inflated layout has no batteryLevelImage, the safe call skips the update and the
        // old icon stays.
        findViewById<ImageView>(R.id.batteryLevelImage)?.setImageDrawable(icon)
    }
}
