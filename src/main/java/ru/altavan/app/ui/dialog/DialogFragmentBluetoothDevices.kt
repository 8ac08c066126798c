/*
 * Shows an alert dialog whose content is the Bluetooth devices layout. The companion's class name
 * serves as the fragment tag when the dialog is shown.
 */
package ru.altavan.app.ui.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import ru.altavan.app.R

class DialogFragmentBluetoothDevices: DialogFragment() {
    companion object {
        val className: String = DialogFragmentBluetoothDevices.javaClass.name
    }


    fun showDialog(fragmentManager: FragmentManager) {
        // Shows a fresh instance rather than this one, tagged with className so the fragment
        // manager can find it later.
        DialogFragmentBluetoothDevices().show(fragmentManager, className)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)
        val inflater = activity!!.layoutInflater

        builder.setView(inflater.inflate(R.layout.dialog_bluetooth_devices, null))

        return builder.create()
    }
}
