/*
 * Shows a payment alarm by reusing the alarm-mode layout and replacing its title, message and
 * button texts with payment strings. The close button only dismisses the screen. The confirm
 * button dismisses it and opens the wallet, so the user lands there with no alarm left behind.
 */
package ru.altavan.app.ui.main.alarmMode

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import ru.altavan.app.R
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.wallet.MyWalletActivity

class AlarmPaymentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout's default texts are the alarm-mode ones, so the steps below must set the
        // title, message and button texts after inflation.
        setContentView(R.layout.dialog_alarm_mode)

        if (intent?.extras != null) {
            val vehicleBundle = intent?.extras!!.get(ALARM_KEY_NUMBER_VEHICLE).toString()
            val tvVehicleNumber: TextView = findViewById(R.id.tvVehicleNumber)!!
            tvVehicleNumber.text = vehicleBundle
        }

        val title: TextView = findViewById(R.id.tvAlarmTitle)!!
        title.text = getString(R.string.title_anxiety_payment)

        val message: TextView = findViewById(R.id.tvAlarmMessage)!!
        message.text = getString(R.string.alarm_payment_text)

        val buttonText: Button = findViewById(R.id.confirmButton)!!
        buttonText.text = getString(R.string.confirm_button_alarm_payment_text)

        // Unlike the confirm button, this starts no activity, so the user returns to whichever
        // screen launched the alarm.
        findViewById<ImageView>(R.id.closeButton)!!.setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.confirmButton)!!.setOnClickListener {
            finish()
            startActivity(Intent(this, MyWalletActivity::class.java))
        }
    }
}
