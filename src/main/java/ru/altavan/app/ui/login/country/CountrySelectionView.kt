/*
 * Declares the country screen's view calls; both of its own methods use SingleStateStrategy, so
 * only the later of them is replayed to a reattached view.
 */
package ru.altavan.app.ui.login.country

import moxy.viewstate.strategy.SingleStateStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.data.api.model.Country
import ru.altavan.app.ui.base.BaseView

interface CountrySelectionView : BaseView {

    @StateStrategyType(SingleStateStrategy::class)
    fun showCountries(countries: List<Country>)

    @StateStrategyType(SingleStateStrategy::class)
    fun finish(country: Country)

}
