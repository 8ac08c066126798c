/*
 * Builds the row views for a place-autocomplete dropdown on top of the library's
 * AbstractPlacesAutocompleteAdapter. The api, result type and history are passed straight to that
 * base class, and each suggestion appears as its description text.
 */
package ru.altavan.app.ui.main.map

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.seatgeek.placesautocomplete.PlacesApi
import com.seatgeek.placesautocomplete.adapter.AbstractPlacesAutocompleteAdapter
import com.seatgeek.placesautocomplete.history.AutocompleteHistoryManager
import com.seatgeek.placesautocomplete.model.AutocompleteResultType
import com.seatgeek.placesautocomplete.model.Place

import ru.altavan.app.R

class PlacesAutocompleteAdapter(context: Context, api: PlacesApi, resultType: AutocompleteResultType, history: AutocompleteHistoryManager) : AbstractPlacesAutocompleteAdapter(context, api, resultType, history) {
    override fun newView(parent: ViewGroup): View {
        return LayoutInflater.from(parent.context).inflate(R.layout.places_autocomplete_item, parent, false)
    }

    /**
     * The cast needs the root of places_autocomplete_item to be a TextView, because newView
     * inflates that layout for every row.
     */
    override fun bindView(view: View, item: Place) {
        (view as TextView).text = item.description
    }
}
