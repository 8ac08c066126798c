package ru.altavan.app.ui.main.wallet.fragment.transactions

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.AddToEndStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.data.api.model.Transaction
import ru.altavan.app.data.api.model.TransactionReceipt
import ru.altavan.app.ui.base.BaseView

/**
 * Every call on this view is replayed to a re-attached view. Every page passed to addData is kept;
 * for the other calls only the latest call of each kind is kept.
 */
@StateStrategyType(AddToEndSingleStrategy::class)
interface TransactionsView : BaseView {

    @StateStrategyType(AddToEndStrategy::class)
    fun addData(transactions: List<Transaction>)

    fun showNoHistory()

    fun showNoConnectionError()

    fun clearData()

    fun showReceipt(receipt: TransactionReceipt)

}
