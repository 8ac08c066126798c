/*
 * Supplies the order history tabs to a ViewPager: position 0 gets the all-orders fragment and
 * every other position the favourites fragment, with the tab count set by the caller.
 */
package ru.altavan.app.ui.main.orderHistory.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import ru.altavan.app.ui.main.orderHistory.fragment.OrderHistoryAllFragment
import ru.altavan.app.ui.main.orderHistory.fragment.OrderHistoryFavouriteFragment

class SectionsPagerAdapter(fm: FragmentManager, private val tabCount: Int) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> OrderHistoryAllFragment()
            else -> OrderHistoryFavouriteFragment()
        }
    }

    override fun getCount(): Int {
        return tabCount
    }
}
