/*
 * Pages card fragments, one CardFragment per position built from its index plus the full card
 * list, purchase id and wallet type name; the page count is tabCount, independent of the list
 * size.
 */
package ru.altavan.app.ui.main.wallet.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.ui.main.wallet.fragment.card.CardFragment

class ChooseCardSectionsPagerAdapter(
    fm: FragmentManager,
    private val tabCount: Int,
    private val cardNumber: List<CardsResponse>,
    private val purchaseId: String,
    private val walletTypeName: String
): FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
       return CardFragment.newInstance(position, cardNumber, purchaseId, walletTypeName)
    }

    override fun getCount(): Int {
        return tabCount
    }
}
