/*
 * Lets the user pick a country from a searchable list and returns it to the calling activity as a
 * result. The Moxy presenter loads the countries and pushes them through showCountries into the
 * adapter. Row taps and search text go back to the presenter, which either filters the list or
 * calls finish(country). The adapter is created in onCreate, so showCountries relies on onCreate
 * having run.
 */
package ru.altavan.app.ui.login.country

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.altavan.app.R
import ru.altavan.app.data.api.model.Country
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.ui.base.BaseActivity

class CountrySelectionActivity : BaseActivity(), CountrySelectionView {
    @InjectPresenter
    lateinit var presenter: CountrySelectionPresenter

    /**
     * Moxy calls this to build the presenter, passing the shared analytics service instance.
     */
    @ProvidePresenter
    fun providePresenter(): CountrySelectionPresenter {
        return CountrySelectionPresenter(AnalyticServiceProvider.instance)
    }

    lateinit var adapter: CountrySelectionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_selection)
        setSupportActionBar(findViewById(R.id.toolbar))

        adapter = CountrySelectionAdapter({
            presenter.onCountrySelected(it)
        })
        findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager = LinearLayoutManager(this)
    }

    override fun showCountries(countries: List<Country>) {
        adapter.countries = countries
    }

    /**
     * Returns the chosen country under the "country" key with RESULT_OK. It then closes through
     * the platform's no-argument finish(), not this overload.
     */
    override fun finish(country: Country) {
        val data = Intent()
        data.putExtra("country", country)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.country_menu, menu)

        val searchView = menu.findItem(R.id.search).actionView as SearchView
        (searchView.findViewById<View>(androidx.appcompat.R.id.search_button) as ImageView)
                .setImageResource(R.drawable.ic_search_24dp)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to the SearchView's default behaviour.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(text: String?): Boolean {
                // Each text change refilters the list. A null query becomes an empty string, which
                // matches every country.
                presenter.onSearch(text ?: "")
                return true
            }
        })

        return true
    }
}
