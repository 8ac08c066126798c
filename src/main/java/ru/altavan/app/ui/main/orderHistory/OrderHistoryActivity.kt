/*
 * Screen showing order history as tabs over a ViewPager. onCreate sets the layout and an action
 * bar with an up arrow, then builds the tabs and the pager. The pager adapter is sized from the
 * tab count, and two listeners keep the selected tab and the current page in step.
 */
package ru.altavan.app.ui.main.orderHistory

import android.os.Bundle

import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.activity_orders_history.*

import ru.altavan.app.R
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.orderHistory.adapter.SectionsPagerAdapter

class OrderHistoryActivity : BaseActivity() {

    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders_history)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        configureTabLayout()
    }

    private fun configureTabLayout() {
        // Tabs must be added before the adapter is built, since the adapter takes
        // tabLayout.tabCount when it is created; with this single tab the count is 1.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.order_history_tab_all_text)))
        // Create the adapter that will return a fragment for each of the tabLayout
        // primary sections of the activity.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager, tabLayout.tabCount)

        // Set up the ViewPager with the sections adapter.
        container.adapter = mSectionsPagerAdapter
        // Swiping the pager moves the tab indicator; the listener below covers the opposite
        // direction, tapping a tab to change the page.
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                container.currentItem = tab.position
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

        })
    }
}
