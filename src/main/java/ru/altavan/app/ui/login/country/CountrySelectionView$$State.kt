/*
 * Records each call on CountrySelectionView as a command object and forwards it to every attached
 * view, so a presenter can call the view interface even when no screen is attached. Each method
 * follows one order: build the command, give it to viewCommands.beforeApply so the command's
 * strategy updates the stored queue, return if no view is attached, otherwise call the same method
 * on each view, then call afterApply. A newly attached view is replayed from the queue kept by
 * MvpViewState. Only SingleStateStrategy commands are kept there, while SkipStrategy commands
 * reach only the views attached at the moment of the call.
 */
package ru.altavan.app.ui.login.country

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.SingleStateStrategy
import moxy.viewstate.strategy.SkipStrategy
import ru.altavan.app.data.api.model.Country

/**
 * Implements the view interface itself, so a presenter holds this object as its view; each
 * override mirrors one interface method and pairs with the inner command class declared just below
 * it.
 */
class `CountrySelectionView$$State` : MvpViewState<CountrySelectionView>(), CountrySelectionView {

	override fun showCountries(countries: List<Country>) {
		val command = ShowCountriesCommand(countries)
		// The queue is updated before the view check, so with no view attached the command is
		// still stored under its strategy and can be replayed once a view attaches.
		viewCommands.beforeApply(command)

		// hasNotView is true when no view is currently attached; the early return then skips both
		// the direct calls and afterApply.
		if (hasNotView()) return

		// views may hold more than one attached view, and each receives the same list.
		for (view in views) view.showCountries(countries)

		viewCommands.afterApply(command)
	}

	/**
	 * Carries the list so apply can replay it later; under SingleStateStrategy, adding this
	 * command first clears the queue, leaving it as the only stored command.
	 */
	inner class ShowCountriesCommand internal constructor(val countries: List<Country>) : ViewCommand<CountrySelectionView>("showCountries", SingleStateStrategy::class.java) {
		override fun apply(view: CountrySelectionView) = view.showCountries(countries)
	}

	/**
	 * Shares SingleStateStrategy with showCountries, so the two displace each other: after
	 * showCountries(list) and then finish(c), a view attaching later receives only finish(c).
	 */
	override fun finish(country: Country) {
		val command = FinishCommand(country)
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		for (view in views) view.finish(country)

		viewCommands.afterApply(command)
	}

	inner class FinishCommand internal constructor(val country: Country) : ViewCommand<CountrySelectionView>("finish", SingleStateStrategy::class.java) {
		override fun apply(view: CountrySelectionView) = view.finish(country)
	}

	override fun showNetworkError() {
		val command = ShowNetworkErrorCommand()
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		for (view in views) view.showNetworkError()

		viewCommands.afterApply(command)
	}

	/**
	 * SkipStrategy keeps this command out of the queue, so an error raised while no view is
	 * attached is dropped and never replayed.
	 */
	inner class ShowNetworkErrorCommand internal constructor() : ViewCommand<CountrySelectionView>("showNetworkError", SkipStrategy::class.java) {
		override fun apply(view: CountrySelectionView) = view.showNetworkError()
	}

	override fun showUnknownError() {
		val command = ShowUnknownErrorCommand()
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		for (view in views) view.showUnknownError()

		viewCommands.afterApply(command)
	}

	inner class ShowUnknownErrorCommand internal constructor() : ViewCommand<CountrySelectionView>("showUnknownError", SkipStrategy::class.java) {
		override fun apply(view: CountrySelectionView) = view.showUnknownError()
	}

	/**
	 * Passes the message text through unchanged; like the other error calls, it is not stored for
	 * views that attach later.
	 */
	override fun showError(message: String) {
		val command = ShowErrorCommand(message)
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		for (view in views) view.showError(message)

		viewCommands.afterApply(command)
	}

	inner class ShowErrorCommand internal constructor(val message: String) : ViewCommand<CountrySelectionView>("showError", SkipStrategy::class.java) {
		override fun apply(view: CountrySelectionView) = view.showError(message)
	}

	override fun showAuthorizationError() {
		val command = ShowAuthorizationErrorCommand()
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		for (view in views) view.showAuthorizationError()

		viewCommands.afterApply(command)
	}

	inner class ShowAuthorizationErrorCommand internal constructor() : ViewCommand<CountrySelectionView>("showAuthorizationError", SkipStrategy::class.java) {
		override fun apply(view: CountrySelectionView) = view.showAuthorizationError()
	}

	override fun showNotFoundError() {
		val command = ShowNotFoundErrorCommand()
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		for (view in views) view.showNotFoundError()

		viewCommands.afterApply(command)
	}

	inner class ShowNotFoundErrorCommand internal constructor() : ViewCommand<CountrySelectionView>("showNotFoundError", SkipStrategy::class.java) {
		override fun apply(view: CountrySelectionView) = view.showNotFoundError()
	}

	override fun showInternalServerError() {
		val command = ShowInternalServerErrorCommand()
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		for (view in views) view.showInternalServerError()

		viewCommands.afterApply(command)
	}

	inner class ShowInternalServerErrorCommand internal constructor() : ViewCommand<CountrySelectionView>("showInternalServerError", SkipStrategy::class.java) {
		override fun apply(view: CountrySelectionView) = view.showInternalServerError()
	}

	override fun showBadGatewayError() {
		val command = ShowBadGatewayErrorCommand()
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		for (view in views) view.showBadGatewayError()

		viewCommands.afterApply(command)
	}

	inner class ShowBadGatewayErrorCommand internal constructor() : ViewCommand<CountrySelectionView>("showBadGatewayError", SkipStrategy::class.java) {
		override fun apply(view: CountrySelectionView) = view.showBadGatewayError()
	}

	override fun showLoading() {
		val command = ShowLoadingCommand()
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		for (view in views) view.showLoading()

		viewCommands.afterApply(command)
	}

	/**
	 * Also left out of the queue, so a view that attaches after showLoading but before hideLoading
	 * gets neither call from the replay.
	 */
	inner class ShowLoadingCommand internal constructor() : ViewCommand<CountrySelectionView>("showLoading", SkipStrategy::class.java) {
		override fun apply(view: CountrySelectionView) = view.showLoading()
	}

	override fun hideLoading() {
		val command = HideLoadingCommand()
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		for (view in views) view.hideLoading()

		viewCommands.afterApply(command)
	}

	inner class HideLoadingCommand internal constructor() : ViewCommand<CountrySelectionView>("hideLoading", SkipStrategy::class.java) {
		override fun apply(view: CountrySelectionView) = view.hideLoading()
	}

	override fun showBluetoothLoading() {
		val command = ShowBluetoothLoadingCommand()
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		for (view in views) view.showBluetoothLoading()

		viewCommands.afterApply(command)
	}

	inner class ShowBluetoothLoadingCommand internal constructor() : ViewCommand<CountrySelectionView>("showBluetoothLoading", SkipStrategy::class.java) {
		override fun apply(view: CountrySelectionView) = view.showBluetoothLoading()
	}

	override fun hideBluetoothLoading() {
		val command = HideBluetoothLoadingCommand()
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		for (view in views) view.hideBluetoothLoading()

		viewCommands.afterApply(command)
	}

	inner class HideBluetoothLoadingCommand internal constructor() : ViewCommand<CountrySelectionView>("hideBluetoothLoading", SkipStrategy::class.java) {
		override fun apply(view: CountrySelectionView) = view.hideBluetoothLoading()
	}

	override fun disableButton(button: View, disabled: Boolean) {
		val command = DisableButtonCommand(button, disabled)
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		for (view in views) view.disableButton(button, disabled)

		viewCommands.afterApply(command)
	}

	/**
	 * Never queued under SkipStrategy, so the enabled state is applied only to views attached when
	 * disableButton is called, not to views that attach later.
	 */
	inner class DisableButtonCommand internal constructor(val button: View, val disabled: Boolean) : ViewCommand<CountrySelectionView>("disableButton", SkipStrategy::class.java) {
		override fun apply(view: CountrySelectionView) = view.disableButton(button, disabled)
	}
}
