/*
 * Lets the user type a place name in the toolbar search field, lists the matching locations, and
 * returns to the caller once a route is ready. Each change of query text goes to SearchPresenter,
 * which answers through showResult to fill the list. Tapping a row hands that LocationByNameResult
 * back to the presenter. Its drawDirection callback stores the route points in
 * StorageRepositoryImpl and then finishes with RESULT_OK. The starting coordinates come from the
 * launching intent's latitude and longitude extras.
 */
package ru.altavan.app.ui.main.search

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DividerItemDecoration
import kotlinx.android.synthetic.main.activity_search.*
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.data.api.model.LocationByNameResult
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.search.adapter.SearchAdapter

class SearchActivity : BaseActivity(), SearchView {
    @InjectPresenter
    lateinit var presenter: SearchPresenter

    private lateinit var searchAdapter: SearchAdapter

    /**
     * Moxy calls this through the presenters binder when it needs a new presenter. A missing
     * latitude or longitude extra falls back to 0.0, so a caller that sets neither starts the
     * presenter at (0.0, 0.0).
     */
    @ProvidePresenter
    fun providePresenter() =
        SearchPresenter(
            intent.getDoubleExtra("latitude", 0.0),
            intent.getDoubleExtra("longitude", 0.0),
            AnalyticServiceProvider.instance
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setSupportActionBar(toolbar)
        val divider = DividerItemDecoration(App.context, DividerItemDecoration.VERTICAL).apply {
            // Both !! operators throw if App.context is null or the drawable resource cannot be
            // loaded, so onCreate fails rather than drawing rows without dividers.
            setDrawable(App.context?.let { ContextCompat.getDrawable(it, R.drawable.divider_line_small)!! }!!)
        }
        searchList.addItemDecoration(divider)
        // The adapter starts with an empty list, and rows appear only after showResult.
        searchAdapter = SearchAdapter(
            arrayListOf(),
            object : SearchAdapter.InteractionListener {
                override fun onClick(item: LocationByNameResult, position: Int) {
                    presenter.getPlaceName(item)
                }
            }
        )
        searchList.adapter = searchAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val item = menu.findItem(R.id.action_search)
        (item.actionView as androidx.appcompat.widget.SearchView).setOnQueryTextListener(object :
            androidx.appcompat.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Every edit, including clearing the field, is sent to the presenter, and
                // newText!! throws if the widget ever passes null.
                presenter.drawDirectionByPlaceName(newText!!)
                TextUtils.isEmpty(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        })

        MenuItemCompat.setOnActionExpandListener(item, object : MenuItemCompat.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                item.isActionViewExpanded
                return true
            }
        })
        return true
    }

    override fun showResult(result: List<LocationByNameResult>) {
        searchAdapter.setSearchResult(result)
    }

    /**
     * The points travel through StorageRepositoryImpl, not the result intent. The launching intent
     * is returned unchanged with RESULT_OK, so the caller must read the points from storage.
     */
    override fun drawDirection(points: List<MapCoordinates>) {
        StorageRepositoryImpl.putSearchPoints(points)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
