/*
 * Shows a full-screen dialog with a scooter switch and a bicycle switch, and turns their states
 * into the set of vehicle types to hide. Each switch change rebuilds that set and hands it to the
 * presenter. The apply button asks the presenter to save the set, after which filterApplied passes
 * it to the registered listener and closes the dialog. Closing with the close button leaves
 * storage and the listener untouched.
 */
package ru.altavan.app.ui.main.vehicleTypeFilterDialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import kotlinx.android.synthetic.main.dialog_vehicle_type_filter.*
import moxy.presenter.InjectPresenter
import ru.altavan.app.R
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.ui.base.BaseDialogFragment

class VehicleTypeFilterDialogFragment : BaseDialogFragment(), VehicleTypeFilterView {

    @InjectPresenter
    lateinit var presenter: VehicleTypeFilterPresenter

    /**
     * Callback registered through setOnFilterChangedListener; while it is null, filterApplied only
     * dismisses the dialog.
     */
    private var listener: ((Set<VehicleModel.Type>) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_vehicle_type_filter, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A vehicle type is filtered out when its switch is off
        fun checkListener(button: CompoundButton, isChecked: Boolean) {
            // Rebuilds the whole set from both switches on every change, so the arguments are not
            // used. For example, scooter on and bicycle off gives {FreeFloat}, and both on gives
            // an empty set.
            val filteredTypes = mutableSetOf<VehicleModel.Type>()
            if (bicycleFilterSwitch.isChecked) {
                filteredTypes.remove(VehicleModel.Type.FreeFloat)
            } else {
                filteredTypes.add(VehicleModel.Type.FreeFloat)
            }
            if (scooterFilterSwitch.isChecked) {
                filteredTypes.remove(VehicleModel.Type.Scooter)
            } else {
                filteredTypes.add(VehicleModel.Type.Scooter)
            }
            presenter.onFilterChanged(filteredTypes)
        }

        scooterFilterSwitch.setOnCheckedChangeListener { button, isChecked -> checkListener(button, isChecked) }
        bicycleFilterSwitch.setOnCheckedChangeListener { button, isChecked -> checkListener(button, isChecked) }
        closeButton.setOnClickListener { dismiss() }
        applyButton.setOnClickListener { presenter.onApplyFilter() }
    }

    override fun onResume() {
        // Stretches the dialog window to match its parent in both directions; if there is no
        // dialog or window, nothing changes.
        val params = dialog?.window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog?.window?.attributes = params

        super.onResume()
    }

    fun setOnFilterChangedListener(listener: (Set<VehicleModel.Type>) -> Unit) {
        this.listener = listener
    }

    override fun showBluetoothProgress(need: Boolean) {

    }

    override fun setupFilters(filteredVehicleTypes: Set<VehicleModel.Type>) {
        // A switch is on when its type is absent from the set. Setting isChecked here fires the
        // listeners from onViewCreated when the state changes, so the presenter's pending set is
        // rebuilt from the new switch states.
        scooterFilterSwitch.isChecked = !filteredVehicleTypes.contains(VehicleModel.Type.Scooter)
        bicycleFilterSwitch.isChecked = !filteredVehicleTypes.contains(VehicleModel.Type.FreeFloat)
    }

    override fun showLocationError() {

    }

    override fun filterApplied(filteredVehicleTypes: Set<VehicleModel.Type>) {
        listener?.invoke(filteredVehicleTypes)
        dismiss()
    }
}
