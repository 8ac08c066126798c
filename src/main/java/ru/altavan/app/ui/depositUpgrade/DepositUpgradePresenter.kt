/*
 * Runs the deposit upgrade dialog. onAttach looks up the deposit by id and reads the stored bank
 * cards, then tells the view what to show. A pay click sends the selected card id and deposit id
 * to the payment repository. onAttach has to run first, because it is what sets deposit, and
 * onPayClick needs it.
 */
package ru.altavan.app.ui.depositUpgrade

import io.reactivex.disposables.CompositeDisposable
import moxy.InjectViewState
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.PackagesResponseData
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.base.BaseDialogPresenter

@InjectViewState
class DepositUpgradePresenter : BaseDialogPresenter<DepositUpgradeView>() {

    private var deposit: PackagesResponseData? = null
    private val cards = StorageRepositoryImpl.getBankCards()
    /**
     * Starts as the first stored card, or null when there are none; onCardSelected replaces it.
     */
    private var selectedCard: CardsResponse? = cards.firstOrNull()
    private val payments = CompositeDisposable()

    fun onAttach(depositId: String) {
        deposit = StorageRepositoryImpl.getDepositPackages().entries.firstOrNull { it.id == depositId }
        if (deposit != null) {
            viewState.showDepositInfo(deposit!!)
        } else {
            viewState.showNoDepositError()
        }
        if (cards.isNotEmpty()) {
            viewState.showCards(cards)
        } else {
            viewState.showAttachCardButton()
        }
        if (deposit != null && cards.isNotEmpty()) {
            viewState.activatePayButton()
        }
    }

    fun onPayClick() {
        if (selectedCard != null && deposit != null) {
            // The call only goes out when both a card and a deposit are set. Loading shows on
            // subscribe and hides in doFinally, which runs on success and on error alike.
            payments.add(PaymentRepositoryProvider.instance.putOnDeposit(selectedCard!!.id, deposit!!.id)
                    .addSchedulers()
                    .doOnSubscribe {
                        viewState.showLoading(true)
                    }
                    .doFinally {
                        viewState.showLoading(false)
                    }
                    .subscribe({
                        viewState.showPaySuccess()
                    }, ::handleError))
        }
    }

    override fun onDestroy() {
        // Disposing keeps a pending payment from calling viewState after the presenter is
        // destroyed.
        payments.dispose()
        super.onDestroy()
    }

    fun onCancelClick() {
        viewState.close()
    }

    fun onCardSelected(position: Int) {
        // A position out of range gives null, which makes onPayClick do nothing. For example,
        // position 2 with two cards gives null.
        selectedCard = cards.getOrNull(position)
    }

}
