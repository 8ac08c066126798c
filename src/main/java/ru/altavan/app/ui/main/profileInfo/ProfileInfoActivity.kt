/*
 * Shows the profile's name, phone number and round avatar, with buttons to open the edit screen or
 * log out. Moxy injects the ProfileInfoPresenter built by providePresenter, and the presenter
 * delivers each loaded ProfileResponse through showProfileInfo.
 */
package ru.altavan.app.ui.main.profileInfo

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.activity_profile_info.*

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import org.jetbrains.anko.startActivity

import ru.altavan.app.App
import ru.altavan.app.GlideApp
import ru.altavan.app.R
import ru.altavan.app.data.api.model.ProfileResponse
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.profileEdit.ProfileEditActivity

class ProfileInfoActivity : BaseActivity(), ProfileInfoView {

    @InjectPresenter
    lateinit var presenter: ProfileInfoPresenter

    @ProvidePresenter
    fun providePresenter() = ProfileInfoPresenter(AnalyticServiceProvider.instance)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_info)
        setSupportActionBar(toolbar)

        editProfileButton.setOnClickListener {
            startActivity<ProfileEditActivity>()
        }

        logoutButton.setOnClickListener {
            // Logging out here only reports back: the calling activity gets RESULT_OK with the
            // boolean extra "exit" set to true and must act on it itself.
            setResult(RESULT_OK, Intent().putExtra("exit", true))
            finish()
        }
    }

    override fun showProfileInfo(profile: ProfileResponse) {
        // A null or empty name hides the view; the other branch sets VISIBLE again because an
        // earlier call may have hidden it.
        if (profile.name.isNullOrEmpty()) {
            nameTextView.visibility = View.GONE
        } else {
            nameTextView.visibility = View.VISIBLE
            nameTextView.text = profile.name
        }

        phoneNumberTextView.text = profile.phoneNumber

        if (profile.relativePhotoUrl != null) {
            // The URL is server_prefix, then photos_url, then relativePhotoUrl, joined with no
            // separator added; ic_avatar shows while loading and on failure. A null path loads
            // nothing and leaves the earlier image in place.
            GlideApp.with(this)
                    .load(App.context.getString(R.string.server_prefix) +
                            App.context.getString(R.string.photos_url) + profile.relativePhotoUrl)
                    .apply(
                            RequestOptions()
                                    .placeholder(R.drawable.ic_avatar)
                                    .error(R.drawable.ic_avatar)
                                    .circleCrop()
                    )
                    .into(avatarImageView)
        }
    }

    override fun onRestart() {
        super.onRestart()

        // onRestart runs when the stopped activity comes back, for example after
        // ProfileEditActivity closes, so the profile is fetched again.
        presenter.getProfile()
    }

}
