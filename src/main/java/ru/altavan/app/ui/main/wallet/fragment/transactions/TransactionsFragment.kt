/*
 * Shows the user's payment history as a paged list and opens receipts, acting as the passive view
 * of TransactionsPresenter. Moxy injects the presenter built by providePresenter. onCreateView
 * wires up the list, adapter and scroll listener, and onViewCreated asks for the first page.
 * Clicks and reaching the end of the list go to the presenter, which answers through clearData,
 * addData, showReceipt and the empty and error states.
 */
package ru.altavan.app.ui.main.wallet.fragment.transactions

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.fragment_transactions.*
import kotlinx.android.synthetic.main.fragment_transactions.view.*

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.altavan.app.R
import ru.altavan.app.data.api.model.Transaction
import ru.altavan.app.data.api.model.TransactionReceipt
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.decorator.DividerItemDecorator
import ru.altavan.app.ui.base.BaseFragment
import ru.altavan.app.ui.base.widget.EndlessRecyclerViewScrollListener
import ru.altavan.app.ui.main.wallet.adapter.TransactionsAdapter

class TransactionsFragment : BaseFragment(), TransactionsView {

    private lateinit var transactionAdapter: TransactionsAdapter
    private lateinit var endlessRecyclerViewScrollListener: EndlessRecyclerViewScrollListener

    @InjectPresenter
    lateinit var presenter: TransactionsPresenter

    @ProvidePresenter
    fun providePresenter(): TransactionsPresenter {
        return TransactionsPresenter(AnalyticServiceProvider.instance)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is not attached yet, so its children are reached through rootView rather than
        // the fragment's synthetic properties.
        val rootView = inflater.inflate(R.layout.fragment_transactions, container, false)

        // Both non-null assertions throw if the fragment has no context or the drawable is
        // missing.
        val divider = DividerItemDecorator(
            ContextCompat.getDrawable(
                context!!,
                R.drawable.divider_line_small
            )!!
        )
        rootView.transactionsList.addItemDecoration(divider)

        transactionAdapter =
                TransactionsAdapter(arrayListOf(), object :
                    TransactionsAdapter.InteractionListener {
                    override fun onClick(transaction: Transaction) = presenter.onTransactionClick(transaction)
                })

        // The layout manager is cast, not created here, so the layout must give transactionsList a
        // LinearLayoutManager or this throws.
        endlessRecyclerViewScrollListener = object : EndlessRecyclerViewScrollListener(rootView.transactionsList.layoutManager as LinearLayoutManager) {
            // Page and item count are ignored, because the presenter tracks which page comes next.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) = presenter.onLoadMore()
        }

        rootView.transactionsList.adapter = transactionAdapter
        rootView.transactionsList.addOnScrollListener(endlessRecyclerViewScrollListener)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs on every view creation, so a recreated view reloads from page one.
        presenter.dispatchCreateView()
    }

    override fun onStop() {
        presenter.dispatchOnStop()
        super.onStop()
    }

    override fun clearData() {
        transactionAdapter.clearDataSet()
    }

    override fun addData(transactions: List<Transaction>) {
        transactionAdapter.updateDataSet(transactions)
    }

    /**
     * Opens the receipt URL through a chooser titled with open_with, so the user picks the app
     * that handles it.
     */
    override fun showReceipt(receipt: TransactionReceipt) {
        startActivity(
            Intent.createChooser(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(receipt.model.additionalData.ofdReceiptUrl)
                ), getString(R.string.open_with)
            )
        )
    }

    /**
     * Nothing here hides these layouts again, so once shown they stay visible for the life of the
     * view.
     */
    override fun showNoHistory() {
        noTripsLayout.visibility = View.VISIBLE
    }

    override fun showNoConnectionError() {
        noInternetLayout.visibility = View.VISIBLE
    }
}
