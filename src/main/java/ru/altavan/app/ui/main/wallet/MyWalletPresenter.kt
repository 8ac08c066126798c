/*
 * Loads the wallet profile and cards together and decides where the debt button leads. getProfile
 * zips the two requests, so the view gets the cards and the profile in one step, with loading
 * shown around both. forDepositUpgrade sets a one-shot flag. The next successful load then opens
 * the deposit dialog and clears the flag.
 */
package ru.altavan.app.ui.main.wallet

import io.reactivex.rxkotlin.zipWith
import moxy.InjectViewState
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.PaymentRepository
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class MyWalletPresenter(analyticService: AnalyticService) : BasePresenter<MyWalletView>(analyticService) {

    private var isDepositUpgradeAction: Boolean = false

    fun getProfile() {
        // zipWith waits for both requests. If either fails, handleError runs and neither cards nor
        // profile reach the view.
        val disposable = PaymentRepositoryProvider.instance
            .getProfile()
            .zipWith(PaymentRepositoryProvider.instance.getCards())
            .addSchedulers()
            .doOnSubscribe {
                viewState.showLoading()
            }
            .doFinally {
                viewState.hideLoading()
            }
            .subscribe({
                // Cards are delivered first, so the list is filled before putOnDeposit opens the
                // dialog that reads it.
                viewState.showBindingCards(it.second.entries)
                viewState.showProfile(it.first)
                if (isDepositUpgradeAction){
                    forceDeposit()
                    // The flag is cleared only on success, so a failed load leaves it set for the
                    // next attempt.
                    isDepositUpgradeAction = false
                }
            },{
                handleError(it)
            })

        disposable.track()
    }

    fun postDebt() {
        val disposable = PaymentRepositoryProvider.instance
            .determineSolvencyStatus()
            .addSchedulers()
            .doOnSubscribe {
                viewState.showLoading()
            }
            .doFinally {
                viewState.hideLoading()
            }
            .subscribe({
                // NoCard and NoCardNoDeposit open the attention dialog. Every other status goes to
                // the card selector to pay the debt.
                when (it) {
                    PaymentRepository.SolvencyStatus.NoCard,
                    PaymentRepository.SolvencyStatus.NoCardNoDeposit -> viewState.showAttentionDialog(it)
                    else -> viewState.postDebt()
                }
            }, {
                handleError(it)
            })

        disposable.track()
    }

    private fun forceDeposit() {
        viewState.putOnDeposit()
    }

    fun forDepositUpgrade() {
        isDepositUpgradeAction = true
    }

}
