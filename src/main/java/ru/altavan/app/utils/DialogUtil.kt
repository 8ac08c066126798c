/*
 * Builds and shows bottom-sheet dialogs from inflated layouts. The help dialog wires the
 * report-problem and requests rows only for authenticated users; its instruction and FAQ rows are
 * wired for everyone. The vehicle chooser hands the picked type to the callback and then closes
 * itself.
 */
package ru.altavan.app.utils

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.jetbrains.anko.startActivity
import ru.altavan.app.R
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.ui.main.faq.FaqActivity
import ru.altavan.app.ui.main.reportProblem.ReportProblemActivity
import ru.altavan.app.ui.main.scooterUsageInstruction.ScooterUsageInstructionActivity
import ru.altavan.app.ui.main.userRequests.UserRequestsActivity

object DialogUtil {

    fun showHelpDialog(context: Context, activityData: ActivityData?, phoneForSupportMessage: String, isHasAuth: Boolean) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout is inflated with a null parent, so layout params on its root are ignored, and
        // the dialog provides the container.
        val v = inflater.inflate(R.layout.dialog_help_menu, null)

        // When the user is authenticated, both rows get a click listener and are shown. Otherwise
        // they are hidden and keep no listener.
        if (isHasAuth) {
            v.findViewById<LinearLayout>(R.id.reportProblem)!!.setOnClickListener {
                context.startActivity(Intent(context, ReportProblemActivity::class.java))
            }

            v.findViewById<LinearLayout>(R.id.handling)!!.setOnClickListener {
                val intent = Intent(context, UserRequestsActivity::class.java)
                context.startActivity(intent)
            }

            v.findViewById<LinearLayout>(R.id.reportProblem)!!.visibility = View.VISIBLE
            v.findViewById<LinearLayout>(R.id.handling)!!.visibility = View.VISIBLE
        } else {
            v.findViewById<LinearLayout>(R.id.reportProblem)!!.visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.handling)!!.visibility = View.GONE
        }


        // The instruction row always opens the scooter instructions, whatever vehicle the user
        // has.
        v.findViewById<LinearLayout>(R.id.instruction)!!.setOnClickListener {
            context.startActivity<ScooterUsageInstructionActivity>()
        }

        v.findViewById<LinearLayout>(R.id.otherProblem)!!.setOnClickListener {
            context.startActivity<FaqActivity>()
        }

        // A new dialog is created on every call, so repeated calls can stack several sheets.
        val dialog = BottomSheetDialog(context)
        dialog.setContentView(v)
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * With isCancellable false, back press and outside taps can't close the sheet, so the user has
     * to pick a type.
     */
    fun showVehicleTypeChooserDialog(context: Context, isCancellable: Boolean = true, callback: (VehicleModel.Type) -> Unit ) {
        val dialog = BottomSheetDialog(context)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.bottom_sheet_dialog_select_vehicle_type, null)

        v.findViewById<LinearLayout>(R.id.bikeItem)!!.setOnClickListener {
            // The bike row reports FreeFloat, and the scooter row reports Scooter.
            callback(VehicleModel.Type.FreeFloat)
            // The callback runs before the dismiss, so it still sees the sheet open.
            dialog.dismiss()
        }

        v.findViewById<LinearLayout>(R.id.scooterItem)!!.setOnClickListener {
           callback(VehicleModel.Type.Scooter)
           dialog.dismiss()
        }

        dialog.setContentView(v)
        dialog.setCancelable(isCancellable)
        dialog.show()

    }
}
