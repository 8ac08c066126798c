/*
 * Plain holder that pairs a street name with a region name and exposes them only through getter
 * functions.
 */
package ru.altavan.app.data.api.model

class SearchData(private val streetName: String, private val regionName: String) {
    fun getRegionName() = regionName

    fun getStreetName() = streetName
}
