// Stand-in for placesautocomplete (com.seatgeek.placesautocomplete), not served by any registry
// here: the types this project names and the adapter base it extends.
package com.seatgeek.placesautocomplete.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import com.seatgeek.placesautocomplete.PlacesApi
import com.seatgeek.placesautocomplete.history.AutocompleteHistoryManager
import com.seatgeek.placesautocomplete.model.AutocompleteResultType
import com.seatgeek.placesautocomplete.model.Place

/**
 * A list adapter of [Place] suggestions for an AutoCompleteTextView. Subclasses make and fill the
 * row views. The stand-in [PlacesApi] has no search behind it, so filtering yields no places.
 */
abstract class AbstractPlacesAutocompleteAdapter(
    @Suppress("UNUSED_PARAMETER") context: Context,
    @Suppress("UNUSED_PARAMETER") api: PlacesApi,
    @Suppress("UNUSED_PARAMETER") resultType: AutocompleteResultType,
    @Suppress("UNUSED_PARAMETER") history: AutocompleteHistoryManager
) : BaseAdapter(), Filterable {

    private var places: List<Place> = emptyList()

    /** Makes a row view for [parent]. */
    protected abstract fun newView(parent: ViewGroup): View

    /** Shows [item] in [view]. */
    protected abstract fun bindView(view: View, item: Place)

    override fun getCount(): Int = places.size

    override fun getItem(position: Int): Place = places[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: newView(parent)
        bindView(view, getItem(position))
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults =
            FilterResults().apply {
                values = emptyList<Place>()
                count = 0
            }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            @Suppress("UNCHECKED_CAST")
            places = (results?.values as? List<Place>) ?: emptyList()
            if (places.isEmpty()) notifyDataSetInvalidated() else notifyDataSetChanged()
        }

        override fun convertResultToString(resultValue: Any?): CharSequence =
            (resultValue as? Place)?.description ?: super.convertResultToString(resultValue)
    }
}
