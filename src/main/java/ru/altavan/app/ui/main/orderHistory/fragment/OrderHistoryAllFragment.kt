/*
 * Shows the full order history list as the view side of OrderHistoryPresenter, which is built with
 * the shared analytics service. The presenter pushes pages of orders into the adapter, switches on
 * the empty or offline states, and opens the order summary. Row taps and scrolling near the end of
 * the list go back to the presenter, so the user's scrolling drives the paging.
 */
package ru.altavan.app.ui.main.orderHistory.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.fragment_orders_history_all.*
import kotlinx.android.synthetic.main.fragment_orders_history_all.view.*
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import org.jetbrains.anko.startActivity
import ru.altavan.app.R
import ru.altavan.app.data.api.model.Order
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.ui.base.BaseFragment
import ru.altavan.app.ui.base.widget.EndlessRecyclerViewScrollListener
import ru.altavan.app.ui.main.orderHistory.OrderHistoryPresenter
import ru.altavan.app.ui.main.orderHistory.OrderHistoryView
import ru.altavan.app.ui.main.orderHistory.adapter.OrdersAdapter
import ru.altavan.app.ui.main.orderSummary.OrderSummaryActivity

class OrderHistoryAllFragment : BaseFragment(), OrderHistoryView {

    /**
     * Assigned through the presenter binder, and the adapter and scroll callbacks below read it.
     */
    @InjectPresenter
    lateinit var presenter: OrderHistoryPresenter

    @ProvidePresenter
    fun providePresenter(): OrderHistoryPresenter {
        return OrderHistoryPresenter(
            AnalyticServiceProvider.instance
        )
    }

    /**
     * Created in onCreateView, so addData must not run before the view exists, or the lateinit
     * read throws.
     */
    private lateinit var ordersAdapter: OrdersAdapter
    private lateinit var endlessRecyclerViewScrollListener: EndlessRecyclerViewScrollListener

    override fun addData(orders: MutableList<Order>) {
        ordersAdapter.updateDataSet(orders)
    }

    override fun showNoHistory() {
        // Only reveals the empty-state layout; nothing in this fragment hides it again.
        noTripsLayout.visibility = View.VISIBLE
    }

    override fun showNoConnectionError() {
        noInternetLayout.visibility = View.VISIBLE
    }

    override fun showOrderSummary() {
        // Starts the summary screen with no intent extras.
        requireActivity().startActivity<OrderSummaryActivity>()
    }

    override fun disableButton(buttonView: View, block: Boolean) {
        TODO("not implemented")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val rootView = inflater.inflate(R.layout.fragment_orders_history_all, container, false)

        ordersAdapter = OrdersAdapter(
            mutableListOf(),
            interactionListener = object : OrdersAdapter.InteractionListener {
                override fun onClick(order: Order) {
                    presenter.onOrderClick(order)
                }
            }
        )

        rootView.ordersList.apply {
            // Requests the next page once the list is scrolled near its end
            endlessRecyclerViewScrollListener = object : EndlessRecyclerViewScrollListener(layoutManager as LinearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                    // The page and totalItemsCount arguments are ignored, so the next-page state
                    // is kept outside this fragment.
                    presenter.onLoadMore()
                }
            }

            adapter = ordersAdapter
            // The listener is added after the adapter is set, so it tracks the list that holds the
            // orders.
            addOnScrollListener(endlessRecyclerViewScrollListener)
        }

        return rootView
    }

}
