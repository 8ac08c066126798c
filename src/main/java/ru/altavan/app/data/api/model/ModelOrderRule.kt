/*
 * Holds one order rule, with every field defaulting to empty, false or zero.
 */
package ru.altavan.app.data.api.model

data class ModelOrderRule(
	val id: String = "",
	val needVerification: Boolean = false,
	val trialOrderingsCount: Int = 0
)
