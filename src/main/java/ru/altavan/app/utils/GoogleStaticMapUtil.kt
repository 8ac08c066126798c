/*
 * Holds the base address and query-parameter names for building static map image requests,
 * including the prefix for an encoded path.
 */
package ru.altavan.app.utils

const val BASE_URL_STATIC_MAP: String =
    "https://maps.googleapis.com/maps/api/staticmap"
const val SIZE: String = "size"
const val API_KEY: String = "key"
const val PATH: String =  "path"
const val ENC: String = "enc:"
const val MARKERS: String = "markers"
const val LANGUAGE: String = "language"
