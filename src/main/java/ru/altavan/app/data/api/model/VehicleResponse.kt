/*
 * Vehicle record parsed from API JSON by Gson, holding location, charge, zone lists, status and
 * error details. Location and the zone lists are var and can be replaced after parsing without
 * changing equality or hash, because both use only identifier, which is a val.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class VehicleResponse(
	  @SerializedName("identifier"   ) val identifier          : String            = "",
	  @SerializedName("location"     ) var  location           : MapCoordinates    = MapCoordinates(),
	  @SerializedName("modelId"      ) val  modelId            : String?           = "",
	  @SerializedName("charge"       ) val  charge             : ChargeResponse    = ChargeResponse(),
	  @SerializedName("bikeState", alternate = ["scooterState"]) val  state: State? = null,
	  @SerializedName("insideUseZones") var  insideUseZones    : List<String>      = listOf(),
	  @SerializedName("insideEndZones") var  insideEndZones    : List<String>      = listOf(),
	  @SerializedName("insideParkings") var  insideParkings    : List<String>      = listOf(),
	  @SerializedName("status"       ) val  status             : ActivityStatus?   = ActivityStatus.NA,
	  @SerializedName("succeeded"    ) val  succeeded          : Boolean           = false,
	  @SerializedName("errors"       ) val  errors             : ErrorVehicle?  = ErrorVehicle()
){
	// Vehicles are identified by their identifier only
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		// Comparing javaClass rejects null and other types before the cast below.
		if (javaClass != other?.javaClass) return false
		other as VehicleResponse
		return identifier == other.identifier
	}

	/**
	 * Must stay in step with equals, which compares identifier alone.
	 */
	override fun hashCode(): Int {
		return identifier.hashCode()
	}

	enum class State {
		Available,
		AvailableViaBluetooth,
		Unavailable
	}
}
