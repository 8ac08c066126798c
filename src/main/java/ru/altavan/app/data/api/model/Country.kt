/*
 * Holds a country's code, name and numeric phone code, and can be written with Java serialization.
 */
package ru.altavan.app.data.api.model

import java.io.Serializable

class Country(
    val code: String,
    val name: String,
    val phoneCode: Int,
) : Serializable
