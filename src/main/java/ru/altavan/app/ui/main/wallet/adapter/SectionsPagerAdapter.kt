/*
 * Supplies the wallet's tab pages: position 0 is packets, 1 is binding cards and every other
 * position gives transactions, so a tabCount above three repeats the transactions page. Each
 * getItem call creates a new fragment.
 */
package ru.altavan.app.ui.main.wallet.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import ru.altavan.app.ui.main.wallet.fragment.binding_cards.BindingCardsFragment
import ru.altavan.app.ui.main.wallet.fragment.packets.PacketsFragment
import ru.altavan.app.ui.main.wallet.fragment.transactions.TransactionsFragment

class SectionsPagerAdapter(
    fm: FragmentManager,
    private var tabCount: Int) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return when(position) {
            0 -> PacketsFragment()
            1 -> BindingCardsFragment()
            else -> TransactionsFragment()
        }
    }

    override fun getCount(): Int {
        return tabCount
    }
}
