/*
 * After a bonuses profile arrives, logs the order, then either starts a vehicle scan or goes
 * through the payment-status check to the package screen.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Consumer
import ru.altavan.app.data.api.model.BonusesProfileResponse
import ru.altavan.app.data.storage.StorageRepositoryImpl

class MapPresenterOnRentClickConsumer

(
    private val presenter: MapPresenter
) : Consumer<BonusesProfileResponse> {

    override fun accept(it: BonusesProfileResponse) {
        presenter.orderingVehicleLog()
        val minimumBalance = presenter.configRepository.getMinimumBalanceRent()

        // Reads the stored bonuses, not the received argument, and does nothing if none are
        // stored. Bonuses or deposit must be strictly above the minimum, so with a minimum of 100
        // a value of exactly 100 is not enough.
        StorageRepositoryImpl.getProfileBonuses()?.let { bonuses ->
            if (bonuses.bonuses.value > minimumBalance
                || bonuses.deposit.value > minimumBalance) {
                presenter.scanVehicle()
            } else {
                presenter.handleUserPaymentStatus {
                    presenter.viewState.showPackageScreen()
                }
            }
        }
    }

}
