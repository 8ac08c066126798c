/*
 * Drives the bonus packets screen. On the first view attach it loads the packet list from the
 * payment repository and passes the entries to the view, with a loading indicator while the
 * request runs. A packet click first refreshes the saved bank cards from local storage. It then
 * asks the repository for a solvency status, which decides between an attention dialog and the
 * card selector. Both requests send failures to handleError and are passed to track.
 */
package ru.altavan.app.ui.main.wallet.fragment.packets

import moxy.InjectViewState

import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.WalletType
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.PaymentRepository
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class PacketsPresenter(analyticService: AnalyticService) : BasePresenter<PacketsView>(analyticService) {

    /**
     * Moxy calls this once per presenter, so the packet list is not reloaded when a recreated view
     * attaches again.
     */
    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        getBonusesPackets()
    }

    fun dispatchOnStop() {
        // Hides loading when the view stops, even if a request's terminate callback has not fired
        // yet.
        viewState.hideLoading()
    }

    private fun getBonusesPackets() {
        val bonuses = PaymentRepositoryProvider.instance.getBonusesPackets()
            .addSchedulers()
            .doOnSubscribe { viewState.showLoading() }
            .doAfterTerminate { viewState.hideLoading() }
            .subscribe(
                { bonusesPackets -> viewState.showBonusesPackets(bonusesPackets.entries) },
                { t -> handleError(t) }
            )
        // The packets subscription is handed to track, like the solvency check below.
        bonuses.track()
    }

    fun getBindingCards() {
        val bindingCardsList = StorageRepositoryImpl.getBankCards()
        viewState.showBindingCards(bindingCardsList)
    }

    fun onBonusPackageClick(packageId: String, packageCost: Double, walletType: WalletType) {
        getBindingCards()
        checkBindingCard(packageId, packageCost, walletType)
    }

    private fun checkBindingCard(packageId: String, packageCost: Double, walletType: WalletType) {
        PaymentRepositoryProvider.instance.determineSolvencyStatus()
            .addSchedulers()
            .doOnSubscribe { viewState.showLoading() }
            .doFinally { viewState.hideLoading() }
            .subscribe({
                // NoCard and NoCardNoDeposit both open the attention dialog with that status; any
                // other status opens the card selector with the clicked packet's id and cost.
                if (it == PaymentRepository.SolvencyStatus.NoCard ||
                    it == PaymentRepository.SolvencyStatus.NoCardNoDeposit) {
                    viewState.showAttentionDialog(it)
                } else {
                    viewState.showCardSelectorDialog(packageId, packageCost, walletType)
                }
            }, { error -> handleError(error) }).track()

    }

}
