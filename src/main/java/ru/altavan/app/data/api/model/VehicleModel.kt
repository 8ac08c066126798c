/*
 * Vehicle model read from JSON by Gson, whose type can also be derived from a vehicle number.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class VehicleModel(
	  @SerializedName("id")        val id         : String = "",
	  @SerializedName("name")      val name       : String = "",
	  @SerializedName("bikeType")  val type       : Type? = null,
	  @SerializedName("imgUrl")    val imgUrl     : String? = null,
			 var orderRule : ModelOrderRule? = null,
){
	enum class Type {
		FreeFloat,
		Scooter
		;

		companion object {
			/**
			 * The prefix check is case-sensitive: "S.12" gives Scooter, while "s.12" or any other
			 * number gives FreeFloat.
			 */
			fun fromVehicleNumber(number: String): Type {
				return when {
					number.startsWith("S.") -> Scooter
					else -> FreeFloat
				}
			}
		}
	}
}
