// Stand-in for placesautocomplete (com.seatgeek.placesautocomplete), not served by any registry
// here: the types this project names and the adapter base it extends.
package com.seatgeek.placesautocomplete

/** The source of place suggestions; this project only passes it around. */
interface PlacesApi
