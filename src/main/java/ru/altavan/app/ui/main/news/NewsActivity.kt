/*
 * Screen that lists news items. onCreate sets up the toolbar with an up button, and it sets up a
 * RecyclerView with a NewsAdapter and a thin divider. The NewsPresenter is built by
 * providePresenter with the shared analytics service, and it delivers the list through showNews.
 * Tapping an item opens its link in whatever app handles ACTION_VIEW.
 */
package ru.altavan.app.ui.main.news

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.core.content.ContextCompat

import kotlinx.android.synthetic.main.activity_news.*

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.data.api.model.News
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.decorator.DividerItemDecorator
import ru.altavan.app.ui.base.BaseActivity

class NewsActivity : BaseActivity(), NewsView {
    @InjectPresenter
    lateinit var presenter: NewsPresenter

    @ProvidePresenter
    fun providePresenter(): NewsPresenter = NewsPresenter(AnalyticServiceProvider.instance)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        toolbar.let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // If no app can open the link, ActivityNotFoundException is caught and the tap does
        // nothing.
        newsList.adapter = NewsAdapter { link -> try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) } catch (e: ActivityNotFoundException) { } }
        // The !! throws if the divider drawable cannot be loaded.
        newsList.addItemDecoration(DividerItemDecorator(ContextCompat.getDrawable(App.context, R.drawable.divider_line_small)!!))
    }

    /**
     * The cast holds because onCreate sets a NewsAdapter. submitList leaves the diffing to
     * ListAdapter.
     */
    override fun showNews(news: List<News>) {
        (newsList.adapter as NewsAdapter).submitList(news)
    }
}
