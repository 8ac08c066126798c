/*
 * Loads the country list once, when the first view attaches, and keeps the full list so it can
 * serve filtered copies for searches.
 */
package ru.altavan.app.ui.login.country

import moxy.InjectViewState
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.Country
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.AuthRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class CountrySelectionPresenter(analyticService: AnalyticService
) : BasePresenter<CountrySelectionView>(analyticService) {
    private var countries: List<Country>? = null

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()

        AuthRepositoryProvider.instance.getCountriesWithPhoneCodes().addSchedulers()
            .subscribe({
                // Caches the unfiltered list so later searches filter from the full set.
                countries = it
                viewState.showCountries(it)
            }, {
                handleError(it)
            })
    }

    fun onCountrySelected(country: Country) {
        viewState.finish(country)
    }

    fun onSearch(text: String) {
        // Matches names case-insensitively: "ger" matches "Germany". Until the load finishes,
        // countries is null and the search is ignored.
        countries?.filter { it.name.contains(text, true) }?.let {
            viewState.showCountries(it)
        }
    }
}
