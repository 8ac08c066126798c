/*
 * Shows one row per position of three parallel lists: vehicle identifier, insurance policy text
 * and order id. getItemCount uses only the vehicle list, so the other two lists must be at least
 * as long, or onBindViewHolder fails with an index error. In each row, the PDF icon and the policy
 * text both pass that row's order id to the listener. The vehicle number is formatted with an
 * input mask, and the frame icon is chosen by the vehicle type that VehicleModel.Type derives from
 * the identifier.
 */
package ru.altavan.app.ui.main.insurance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.redmadrobot.inputmask.helper.Mask
import com.redmadrobot.inputmask.model.CaretString

import ru.altavan.app.R
import ru.altavan.app.data.api.model.VehicleModel

class InsurancePolicyAdapter(private var listVehicleIdentifier: List<String>,
                             private var listInsurancePolicy: List<String>,
                             private var listOrderIds: List<String>,
                             private val interactionListener: InteractionListener) :
    RecyclerView.Adapter<InsurancePolicyAdapter.InsurancePolicyViewHolder>() {

    interface InteractionListener {
        fun onClick(orderId: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InsurancePolicyViewHolder {
        val root = LayoutInflater.from(parent.context)
            .inflate(R.layout.insurance_policy_item, parent, false)
        return InsurancePolicyViewHolder(root, interactionListener)
    }

    /**
     * Only the vehicle list sets the count, even though the other lists are read at the same
     * position.
     */
    override fun getItemCount() = listVehicleIdentifier.size


    override fun onBindViewHolder(holder: InsurancePolicyViewHolder, position: Int) {
        holder.bindItem(listVehicleIdentifier[position], listInsurancePolicy[position], listOrderIds[position])
    }


    class InsurancePolicyViewHolder(itemView: View, private val interactionListener: InteractionListener)
        : RecyclerView.ViewHolder(itemView) {
        fun bindItem(vehicleIdentifier: String, insurancePolicy: String, orderId: String) {
            val   strPolice: TextView = itemView.findViewById(R.id.txt_insurance_policy)!!
            strPolice.setText(insurancePolicy)
            // Listeners are set again on every bind, so a recycled holder reports the order id of
            // the row it now shows.
            itemView.findViewById<ImageView>(R.id.img_insurance_pdf)!!.setOnClickListener(object :  View.OnClickListener{
                override fun onClick(v: View?) {
                    return interactionListener.onClick(orderId)
                }
            })
            // The policy text stays clickable even when it is empty and the icon is hidden.
            itemView.findViewById<TextView>(R.id.txt_insurance_policy)!!.setOnClickListener(object :  View.OnClickListener{
                override fun onClick(v: View?) {
                    return interactionListener.onClick(orderId)
                }
            })

            // INVISIBLE keeps the icon's space in the layout. The VISIBLE branch is needed because
            // a recycled view may still be hidden from an earlier empty row.
            if(insurancePolicy.equals("")){
                var view: ImageView =  itemView.findViewById<ImageView>(R.id.img_insurance_pdf)!!
                view.visibility = View.INVISIBLE
            }else{
                var view: ImageView =  itemView.findViewById<ImageView>(R.id.img_insurance_pdf)!!
                view.visibility = View.VISIBLE
            }

            // For example, FreeFloat's mask turns "12345678" into "1234-5678", while Scooter uses
            // a six-digit mask. With autocomplete off, no trailing separator is added. For any
            // other type, the number text and frame image keep whatever the layout or an earlier
            // bind left in them.
            when (VehicleModel.Type.fromVehicleNumber(vehicleIdentifier)) {
                VehicleModel.Type.FreeFloat -> {
                    itemView.findViewById<TextView>(R.id.textViewVehicleNumber)!!
                        .text = Mask("[0000]-[0000]").apply(
                        CaretString(vehicleIdentifier, vehicleIdentifier.length),
                        autocomplete = false
                    ).formattedText.string

                    itemView.findViewById<ImageView>(R.id.imageViewVehicleFrameFirst)!!
                        .setImageResource(R.drawable.ic_bike_small)
                }
                VehicleModel.Type.Scooter -> {
                    itemView.findViewById<TextView>(R.id.textViewVehicleNumber)!!
                        .text = Mask("[000000]").apply(
                        CaretString(vehicleIdentifier, vehicleIdentifier.length),
                        autocomplete = false
                    ).formattedText.string

                    itemView.findViewById<ImageView>(R.id.imageViewVehicleFrameFirst)!!
                        .setImageResource(R.drawable.ic_scooter_small)
                }
                else -> {
                }
            }
        }
    }
}
