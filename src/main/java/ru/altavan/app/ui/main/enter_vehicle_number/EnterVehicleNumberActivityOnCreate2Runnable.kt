/*
 * Runnable that passes the activity's insurance switch state to the presenter's onCodeEntered.
 */
package ru.altavan.app.ui.main.enter_vehicle_number

import androidx.appcompat.widget.SwitchCompat
import ru.altavan.app.R

internal class EnterVehicleNumberActivityOnCreate2Runnable(private val owner: EnterVehicleNumberActivity) : Runnable {
    override fun run() {
        // Throws if the activity layout lacks this switch.
        owner.presenter.onCodeEntered(owner.findViewById<SwitchCompat>(R.id.switch_insurance)!!.isChecked)
    }
}
