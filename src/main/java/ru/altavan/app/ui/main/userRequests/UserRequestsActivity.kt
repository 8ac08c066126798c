/*
 * Shows the current user's requests as a list that supports pull-to-refresh. Each onResume creates
 * a new adapter, attaches it to the RecyclerView and asks the presenter to load. The presenter
 * answers through showUserRequests, which fills the adapter and switches between the list and an
 * empty-state text. Tapping a row opens UserAppealActivity with that row's request number.
 */
package ru.altavan.app.ui.main.userRequests

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.widget.TextView

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.data.api.model.UserEntries
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.decorator.DividerItemDecorator
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.userRequests.userAppeal.UserAppealActivity

class UserRequestsActivity : BaseActivity(), UserRequestsView, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Reassigned on every onResume. showUserRequests reads it, so it must already be set before
     * any load result arrives.
     */
    private lateinit var adapter: UserRequestsAdapter

    @InjectPresenter
    lateinit var presenter: UserRequestsPresenter

    @ProvidePresenter
    fun providePresenter(): UserRequestsPresenter {
        // Moxy calls this through the generated binder when it needs a presenter instance.
        return UserRequestsPresenter(AnalyticServiceProvider.instance)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_requests)
        findViewById<AppCompatImageView>(R.id.ivClose)!!.setOnClickListener { onBackPressed() }
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer)!!.setOnRefreshListener(this)

        findViewById<SwipeRefreshLayout>(R.id.swipeContainer)!!.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light)

    }

    override fun showUserRequests(requests: List<UserEntries>) {
        adapter.replace(requests)
        // An empty result hides the list and shows the empty-state text. Any other result does the
        // reverse.
        if (requests.isEmpty()) {
            findViewById<RecyclerView>(R.id.rvHandling)!!.visibility = View.GONE
            findViewById<TextView>(R.id.handlingEmptyContainer)!!.visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.rvHandling)!!.visibility = View.VISIBLE
            findViewById<TextView>(R.id.handlingEmptyContainer)!!.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // This assignment must come before loadUserRequest: if the result is delivered while the
        // lateinit property is still unset, reading it throws.
        adapter = UserRequestsAdapter()
        presenter.loadUserRequest()

        val divider = ContextCompat.getDrawable(App.context, R.drawable.divider_line_small)
        findViewById<RecyclerView>(R.id.rvHandling)!!.layoutManager = LinearLayoutManager(this)
        // The guard keeps repeated onResume calls from stacking another divider on the same
        // RecyclerView.
        if (findViewById<RecyclerView>(R.id.rvHandling)!!.itemDecorationCount == 0)
            findViewById<RecyclerView>(R.id.rvHandling)!!.addItemDecoration(DividerItemDecorator(divider!!))
        // Because a fresh adapter is installed, the list shows no rows until the reload delivers
        // results.
        findViewById<RecyclerView>(R.id.rvHandling)!!.adapter = adapter

        adapter.onClickListener { entries: UserEntries?, _: UserRequestsAdapter.RequestViewHolder ->
            val intent = Intent(this@UserRequestsActivity, UserAppealActivity::class.java)
            // Both !! throw if the tapped entry or its requestNumber is null. The number is
            // converted with toLong before being put under EXTRA_KEY_APPEAL.
            intent.putExtra(EXTRA_KEY_APPEAL, entries!!.requestNumber!!.toLong())
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

    }

    override fun onRefresh() {
        // The refresh spinner is hidden right away instead of waiting for the reload to finish.
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer)!!.isRefreshing = false
        presenter.loadUserRequest()
    }

}
