/*
 * Carries three parallel string lists between Android components through a Parcel. writeToParcel
 * writes them in a fixed order, and Creator.createFromParcel reads them back in that same order,
 * so the two methods must change together. CREATOR exposes that Creator as the static field
 * Android looks up.
 */
package ru.altavan.app.ui.main.insurance

import android.os.Parcel
import android.os.Parcelable

class InsuranceInfo(val listVehicle: List<String>,
                    val listInsurancePolicy : List<String>,
                    val listOrderIds: List<String>) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(listVehicle)
        parcel.writeStringList(listInsurancePolicy)
        parcel.writeStringList(listOrderIds)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<InsuranceInfo> {

        override fun createFromParcel(parcel: Parcel): InsuranceInfo {
            // The reads must match the order of writeToParcel, or the lists come back swapped. The
            // !! fails if a list was written as null.
            return InsuranceInfo(
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!)
        }

        override fun newArray(size: Int): Array<InsuranceInfo?> {

            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InsuranceInfo> = Creator()
    }
}
