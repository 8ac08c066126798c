// Stand-in for placesautocomplete (com.seatgeek.placesautocomplete), not served by any registry
// here: the types this project names and the adapter base it extends.
package com.seatgeek.placesautocomplete.model

/** The kind of results asked for (the Places Autocomplete "types" filter). */
enum class AutocompleteResultType {
    GEOCODE,
    ADDRESS,
    ESTABLISHMENT
}

/** A suggested place. */
class Place(val description: String)
