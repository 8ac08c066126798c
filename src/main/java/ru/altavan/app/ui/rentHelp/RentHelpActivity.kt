/*
 * Shows a help screen where the user picks a vehicle type. The close icon goes back, and tapping
 * the scooter or bike block opens the matching instruction screen on top of this one. No state is
 * kept between taps.
 */
package ru.altavan.app.ui.rentHelp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import ru.altavan.app.R
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.bikeRentHelpInstruction.BikeRentHelpInstructionActivity
import ru.altavan.app.ui.main.scooterUsageInstruction.ScooterUsageInstructionActivity

class RentHelpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_vehicle_help)

        // Each lookup uses !!, so the layout must contain ivClose, clScooter and clBike, or
        // onCreate throws.
        findViewById<AppCompatImageView>(R.id.ivClose)!!.setOnClickListener {
          onBackPressed()
        }

        findViewById<ConstraintLayout>(R.id.clScooter)!!.setOnClickListener {
            startActivity(Intent(this, ScooterUsageInstructionActivity::class.java))
        }

        findViewById<ConstraintLayout>(R.id.clBike)!!.setOnClickListener {
            startActivity(Intent(this, BikeRentHelpInstructionActivity::class.java))
        }

    }
}
