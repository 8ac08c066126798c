/*
 * Names the two kinds of vehicle photo: lock and general.
 */
package ru.altavan.app.data.api.model

enum class VehiclePhotoType {
	Lock,
	General
}
