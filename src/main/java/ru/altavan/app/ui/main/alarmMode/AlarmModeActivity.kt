/*
 * Shows an alarm dialog with the vehicle number from the launching intent, and both buttons open
 * the map. Calling finish first takes this screen off the back stack, so Back from the map does
 * not return to the alarm.
 */
package ru.altavan.app.ui.main.alarmMode

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import ru.altavan.app.R
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.map.MapActivity

class AlarmModeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_alarm_mode)

        if (intent?.extras != null) {
            // Whatever type is stored under the key is shown through toString; if the key is
            // missing, get returns null and the view shows "null".
            val vehicleBundle = intent?.extras!!.get(ALARM_KEY_NUMBER_VEHICLE).toString()
            val tvVehicleNumber: TextView = findViewById(R.id.tvVehicleNumber)!!
            tvVehicleNumber.text = vehicleBundle

        }

        findViewById<ImageView>(R.id.closeButton)!!.setOnClickListener {
            finish()
            startActivity(Intent(this, MapActivity::class.java))
        }

        findViewById<Button>(R.id.confirmButton)!!.setOnClickListener {
            finish()
            startActivity(Intent(this, MapActivity::class.java))
        }

    }

}
