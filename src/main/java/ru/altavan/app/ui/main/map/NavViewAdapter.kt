/*
 * Shows the navigation menu in a RecyclerView, with one row per NavMenuData item showing its name
 * and icon. A click on a row sends the row's position, the window coordinates of its name label
 * and that label's height to the InteractionListener. The icon of the first item can be switched
 * to mark unread news.
 */
package ru.altavan.app.ui.main.map

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.li_nav_row.view.*

import ru.altavan.app.R
import ru.altavan.app.data.api.model.NavMenuData

/**
 * setMenu and enableUnreadNewsIndicator change this list in place, so a caller that passed it in
 * sees those changes too.
 */
class NavViewAdapter(private var menuItems: MutableList<NavMenuData>,
                     private val interactionListener: InteractionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = MenuViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.li_nav_row, parent, false), interactionListener)

    override fun getItemCount() = menuItems.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = menuItems[position]
        (holder as MenuViewHolder).bindItem(item, position)
    }

    fun setMenu(menu: List<NavMenuData>) {
        // New entries go after any that are already in the list, and then every row is redrawn.
        menuItems.addAll(menu)
        notifyDataSetChanged()
    }

    fun enableUnreadNewsIndicator(needEnable: Boolean) {
        // This assumes the news entry sits at index 0. If the list is empty, this throws
        // IndexOutOfBoundsException. Only row 0 is rebound afterwards.
        menuItems[0].iconId = if (needEnable) R.drawable.ic_news_unread_menu_icon else R.drawable.ic_news_menu_icon
        notifyItemChanged(0)
    }

    class MenuViewHolder(itemView: View, private val interactionListener: InteractionListener) : RecyclerView.ViewHolder(itemView) {
        private var menuData: NavMenuData? = null

        fun bindItem(menuData: NavMenuData, position: Int) {
            this.menuData = menuData
            itemView.itemName.text = menuData.itemName
            itemView.ivMenuIcon.setImageResource(menuData.iconId)
            itemView.setOnClickListener {
                val location = IntArray(2)
                itemView.itemName.getLocationInWindow(location)
                // position is captured when the row is bound. location holds x at index 0 and y at
                // index 1, in window coordinates.
                interactionListener.onItemMenuClick(position, location, itemView.itemName.height)
            }
        }
    }

    interface InteractionListener {
        fun onItemMenuClick(position: Int, location: IntArray, height: Int)
    }
}
