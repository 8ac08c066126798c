/*
 * Describes a rented vehicle's marker and folds activity statuses into three marker states.
 */
package ru.altavan.app.data.api.model

data class VehicleMarkerSignatureRented(
	val isFullSize:  Boolean = true,
	val vehicleType: VehicleModel.Type = VehicleModel.Type.FreeFloat,
	val state:       State = State.NA,
) {
	enum class State {
	 	NA,
		Waiting,
		Ordered,
	 ;
		companion object {
			/**
			 * Booking, opening, waiting and closing all become Waiting, and a null status becomes
			 * NA, the same as ActivityStatus.NA.
			 */
			fun fromActivityStatus(status: ActivityStatus?): State{
				return when(status){
					ActivityStatus.BOOKING,
					ActivityStatus.OPENING ,
					ActivityStatus.WAITING ,
					ActivityStatus.CLOSING -> {
						return Waiting
					}
					ActivityStatus.ORDERED -> Ordered
					ActivityStatus.NA, null -> NA
				}
			}
		}
	}
}
