/*
 * Wraps a list of package entries in one response object.
 */
package ru.altavan.app.data.api.model

data class PackagesResponse(
    var entries: List<PackagesResponseData>
)
