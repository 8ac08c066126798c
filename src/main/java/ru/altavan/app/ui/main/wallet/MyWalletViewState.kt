/*
 * Relays each wallet view call to every attached view and also records it in a command queue that
 * Moxy replays to views attached later. Every method follows the same order: it builds a command
 * holding the arguments and passes it to viewCommands.beforeApply so the strategy can update the
 * queue. It stops there if no view is attached; otherwise it calls each view directly and then
 * calls afterApply so the strategy can drop the command once it has run. Most wallet-specific
 * calls keep their latest command queued, putOnDeposit stays queued only until delivered, and the
 * inherited error, loading and button calls are never queued. Each inner command class stores the
 * arguments, a tag and a strategy class, and its apply repeats the call on one view during replay.
 */
package ru.altavan.app.ui.main.wallet

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy

import ru.altavan.app.data.api.model.BonusesProfileResponse
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.repository.PaymentRepository

// Moxy finds the view state by the "$$State" class name
class `MyWalletView$$State`: MvpViewState<MyWalletView>(), MyWalletView {

    override fun showProfile(profile: BonusesProfileResponse) {
        val command = ShowProfileCommand(profile)
        // beforeApply must run before the attachment check, because it is what stores the command;
        // without it, a call made while detached would never be replayed.
        viewCommands.beforeApply(command)
        // With no view attached the call ends here and only the queued command remains; for
        // example, calling showProfile twice while detached leaves just the second profile, which
        // the next attached view receives.
        if (hasNotView()) {
            return
        }
        // views can hold more than one attached view, and each one receives the same profile
        // reference.
        views.forEach {
            it.showProfile(profile)
        }
        // afterApply lets the strategy prune the queue after delivery; with AddToEndSingleStrategy
        // the command stays, so a view attached later gets the profile again.
        viewCommands.afterApply(command)
    }

    /**
     * The string is the command's tag and the class names the strategy that beforeApply and
     * afterApply consult.
     */
    inner class ShowProfileCommand(val profile: BonusesProfileResponse): ViewCommand<MyWalletView>("showProfile",
        AddToEndSingleStrategy::class.java
    ) {
        /**
         * Called by Moxy when it replays the stored command to a newly attached view, using the
         * profile captured when the command was created.
         */
        override fun apply(walletView: MyWalletView) {
            walletView.showProfile(profile)
        }
    }

    /**
     * A newer run3Ds call replaces an older queued one, so a view attached later receives only the
     * latest acsUrl, paReq and md, and receives them again on every later attach.
     */
    override fun run3Ds(needSecure3D: Boolean, acsUrl: String, paReq: String, md: String) {
        val command = Run3DsCommand(needSecure3D, acsUrl, paReq, md)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.run3Ds(needSecure3D, acsUrl, paReq, md)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Keeps all four arguments as fields so the replay passes exactly the values that were given
     * to run3Ds.
     */
    inner class Run3DsCommand(val needSecure3D: Boolean, val acsUrl: String, val paReq: String, val md: String): ViewCommand<MyWalletView>("run3Ds",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.run3Ds(needSecure3D, acsUrl, paReq, md)
        }
    }

    /**
     * As with showProfile, only the most recent card list stays queued; an empty list is queued
     * and replayed like any other.
     */
    override fun showBindingCards(cardsResponse: List<CardsResponse>) {
        val command = ShowBindingCardsCommand(cardsResponse)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.showBindingCards(cardsResponse)
        }
        viewCommands.afterApply(command)
    }

    inner class ShowBindingCardsCommand(val cardsResponse: List<CardsResponse>): ViewCommand<MyWalletView>("showBindingCards",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.showBindingCards(cardsResponse)
        }
    }

    /**
     * This takes no arguments, so the queue remembers only that it was called; each call is
     * delivered once and then dropped from the queue.
     */
    override fun putOnDeposit() {
        val command = PutOnDepositCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.putOnDeposit()
        }
        // For OneExecutionStateStrategy this is the step where the delivered command leaves the
        // queue; when no view is attached, the early return skips it, so the command waits for the
        // next attached view.
        viewCommands.afterApply(command)
    }

    /**
     * Holds no data, so several calls made while detached each stay queued and each run once on
     * the next attach.
     */
    inner class PutOnDepositCommand: ViewCommand<MyWalletView>("putOnDeposit",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.putOnDeposit()
        }
    }

    /**
     * Unlike putOnDeposit, postDebt uses AddToEndSingleStrategy, so one postDebt command stays
     * queued after delivery and runs again on every view attached later.
     */
    override fun postDebt() {
        val command = PostDebtCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.postDebt()
        }
        viewCommands.afterApply(command)
    }

    inner class PostDebtCommand: ViewCommand<MyWalletView>("postDebt",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.postDebt()
        }
    }

    /**
     * Follows the same replay rule as postDebt: the dialog call is sent again to each view
     * attached after this call.
     */
    override fun showDepositDialogInfo() {
        val command = ShowDepositDialogInfoCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.showDepositDialogInfo()
        }
        viewCommands.afterApply(command)
    }

    inner class ShowDepositDialogInfoCommand: ViewCommand<MyWalletView>("showDepositDialogInfo",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.showDepositDialogInfo()
        }
    }

    /**
     * Only the most recent status stays queued, so a view attached later gets that status and none
     * of the earlier ones passed here.
     */
    override fun showAttentionDialog(status: PaymentRepository.SolvencyStatus) {
        val command = ShowAttentionDialogCommand(status)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.showAttentionDialog(status)
        }
        viewCommands.afterApply(command)
    }

    inner class ShowAttentionDialogCommand(val status: PaymentRepository.SolvencyStatus): ViewCommand<MyWalletView>("showAttentionDialog",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.showAttentionDialog(status)
        }
    }

    /**
     * SkipStrategy never queues the command, so when no view is attached this error is lost rather
     * than shown later.
     */
    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.showNetworkError()
        }
        viewCommands.afterApply(command)
    }

    inner class ShowNetworkErrorCommand: ViewCommand<MyWalletView>("showNetworkError",
        SkipStrategy::class.java
        ) {
        override fun apply(walletView: MyWalletView) {
            walletView.showNetworkError()
        }
    }

    /**
     * As with every SkipStrategy command in this class, only views attached at this moment receive
     * the call.
     */
    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.showUnknownError()
        }
        viewCommands.afterApply(command)
    }

    inner class ShowUnknownErrorCommand: ViewCommand<MyWalletView>("showUnknownError",
        SkipStrategy::class.java
        ) {
        override fun apply(walletView: MyWalletView) {
            walletView.showUnknownError()
        }
    }

    /**
     * The message is passed straight to each attached view and is not kept anywhere for replay.
     */
    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.showError(message)
        }
        viewCommands.afterApply(command)
    }

    inner class ShowErrorCommand(val message: String): ViewCommand<MyWalletView>("showError",
        SkipStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.showError(message)
        }
    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.showAuthorizationError()
        }
        viewCommands.afterApply(command)
    }

    inner class ShowAuthorizationErrorCommand: ViewCommand<MyWalletView>("showAuthorizationError",
        SkipStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.showAuthorizationError()
        }
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.showNotFoundError()
        }
        viewCommands.afterApply(command)
    }

    inner class ShowNotFoundErrorCommand: ViewCommand<MyWalletView>("showNotFoundError",
        SkipStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.showNotFoundError()
        }
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.showInternalServerError()
        }
        viewCommands.afterApply(command)
    }

    inner class ShowInternalServerErrorCommand: ViewCommand<MyWalletView>("showInternalServerError",
        SkipStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.showInternalServerError()
        }
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.showBadGatewayError()
        }
        viewCommands.afterApply(command)
    }

    inner class ShowBadGatewayErrorCommand: ViewCommand<MyWalletView>("showBadGatewayError",
        SkipStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.showBadGatewayError()
        }
    }

    /**
     * Loading calls are not queued either; for example, showLoading made while detached followed
     * by hideLoading while attached delivers only hideLoading.
     */
    override fun showLoading() {
        val command = ShowLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.showLoading()
        }
        viewCommands.afterApply(command)
    }

    inner class ShowLoadingCommand: ViewCommand<MyWalletView>("showLoading",
        SkipStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.showLoading()
        }
    }

    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.hideLoading()
        }
        viewCommands.afterApply(command)
    }

    inner class HideLoadingCommand: ViewCommand<MyWalletView>("hideLoading",
        SkipStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.hideLoading()
        }
    }

    /**
     * Bluetooth loading follows the same rule, so a view attached after showBluetoothLoading never
     * receives that call.
     */
    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.showBluetoothLoading()
        }
        viewCommands.afterApply(command)
    }

    inner class ShowBluetoothLoadingCommand: ViewCommand<MyWalletView>("showBluetoothLoading",
        SkipStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.showBluetoothLoading()
        }
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.hideBluetoothLoading()
        }
        viewCommands.afterApply(command)
    }

    inner class HideBluetoothLoadingCommand: ViewCommand<MyWalletView>("hideBluetoothLoading",
        SkipStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.hideBluetoothLoading()
        }
    }

    /**
     * Because SkipStrategy keeps no command, the View argument is referenced only during this
     * call, and enabled is forwarded unchanged to each attached view.
     */
    override fun disableButton(view: View, enabled: Boolean) {
        val command = DisableButtonCommand(view, enabled)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        views.forEach {
            it.disableButton(view, enabled)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Since SkipStrategy never stores this command, its apply is not reached through queue replay.
     */
    inner class DisableButtonCommand(val view: View, val enabled: Boolean): ViewCommand<MyWalletView>("disableButton",
        SkipStrategy::class.java
    ) {
        override fun apply(walletView: MyWalletView) {
            walletView.disableButton(view, enabled)
        }
    }

}
