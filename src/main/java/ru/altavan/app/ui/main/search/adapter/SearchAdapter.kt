/*
 * Displays location search results in a RecyclerView, with one row per result showing its name and
 * region. The adapter keeps the list it was constructed with and refills it in place when
 * setSearchResult is called. Each ViewHolder reports row taps to the shared InteractionListener,
 * passing the tapped item and its position.
 */
package ru.altavan.app.ui.main.search.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.devspark.robototextview.widget.RobotoTextView

import ru.altavan.app.R
import ru.altavan.app.data.api.model.LocationByNameResult

/**
 * searchItems is used directly rather than copied, so setSearchResult also clears and refills the
 * list the caller passed in.
 */
class SearchAdapter(private var searchItems: MutableList<LocationByNameResult>,
                             private val interactionListener: InteractionListener):
    RecyclerView.Adapter<SearchAdapter.BindingSearchViewHolder>()
{

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingSearchViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.li_search_row, parent, false)
        return BindingSearchViewHolder(view, interactionListener)
    }

    override fun getItemCount(): Int {
        return searchItems.size
    }

    override fun onBindViewHolder(holder: BindingSearchViewHolder, position: Int) {
        holder.bindItem(searchItems[position])
    }


    fun setSearchResult(items: List<LocationByNameResult>) {
        this.searchItems.clear()
        this.searchItems.addAll(items)
        // No diff is computed, so every visible row is rebound after a new result set arrives.
        notifyDataSetChanged()
    }

    class BindingSearchViewHolder(itemView: View,
                                  private val interactionListener: InteractionListener
                                  ) : RecyclerView.ViewHolder(itemView) {

        lateinit var item: LocationByNameResult

        fun bindItem(item: LocationByNameResult) {
            this.item = item
            // The click listener is reassigned on every bind because holders are recycled.
            // adapterPosition is read at click time, not at bind time.
            itemView.setOnClickListener { interactionListener.onClick(item, adapterPosition) }
            // The safe call skips a row layout that lacks this view instead of failing.
            itemView.findViewById<RobotoTextView>(R.id.textViewStreetName)?.text = item.name
            itemView.findViewById<RobotoTextView>(R.id.textViewRegionName)?.text = item.region
        }
    }

    interface InteractionListener {
        fun onClick(item: LocationByNameResult, position: Int)
    }
}
