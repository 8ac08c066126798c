/*
 * Wraps a list of ModelOrderRule entries in one response object.
 */
package ru.altavan.app.data.api.model

data class ModelOrderRulesResponse(
	val entries: List<ModelOrderRule>
)
