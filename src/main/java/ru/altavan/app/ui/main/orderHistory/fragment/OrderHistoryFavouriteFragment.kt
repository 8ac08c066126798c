/*
 * Shows the favourites tab of order history as a static layout, with no presenter and no data
 * loading.
 */
package ru.altavan.app.ui.main.orderHistory.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ru.altavan.app.R
import ru.altavan.app.ui.base.BaseFragment

class OrderHistoryFavouriteFragment : BaseFragment() {

    override fun disableButton(buttonView: View, block: Boolean) {
        TODO("not implemented")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view.
        val rootView = inflater.inflate(R.layout.fragment_orders_history_favourite, container, false)

        return rootView
    }

}
