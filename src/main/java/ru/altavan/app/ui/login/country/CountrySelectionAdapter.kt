/*
 * Displays countries as rows with a name and a "+" phone code, and passes the tapped Country to
 * the callback given by the owner. Assigning countries redraws the whole list, and a null list
 * shows no rows.
 */
package ru.altavan.app.ui.login.country

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.altavan.app.R
import ru.altavan.app.data.api.model.Country
import ru.altavan.app.inflate

class CountrySelectionAdapter(val clickListener: (Country) -> Unit) : RecyclerView.Adapter<CountrySelectionAdapter.ViewHolder>() {

    var countries: List<Country>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // Reads the row's current position at click time. A click while countries is null
                // throws.
                clickListener(countries?.get(adapterPosition) ?: throw NullPointerException())
            }
        }

        val countryName = itemView.findViewById<TextView?>(R.id.textViewName)!!
        val countryCode = itemView.findViewById<TextView?>(R.id.textViewCode)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.country_item, false))
    }

    override fun getItemCount(): Int {
        return countries?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val country = countries!![position]

        holder.countryName?.text = country.name
        // A phoneCode of 44, for example, shows as "+44".
        holder.countryCode?.text = "+${country.phoneCode}"
    }
}
