/*
 * Once a string arrives, whose value is ignored, this finishes the map screen's setup after login.
 * It shows the stored profile or asks the presenter to load it, asks for bonus info, shows the
 * navigation drawer and sets the presenter's isNavDrawerInit and hasAuth flags. It then starts two
 * asynchronous subscriptions through addSchedulers: when the news feature is on, a news load that
 * updates the unread indicator and shows important start-up news, and a first-launch gift check.
 * News errors are dropped, while gift-check errors go to presenter.handleError.
 */
package ru.altavan.app.ui.main.map

import android.location.Location
import io.reactivex.functions.Consumer
import java.util.Locale
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.ShowMethod
import ru.altavan.app.data.repository.FeaturesRepository
import ru.altavan.app.data.repository.NewsRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl
import ru.altavan.app.domain.FirstLaunchGiftInteractor

internal class ShowNewsConsumer(private val presenter: MapPresenter, private val location: Location,
                                private val sysLocale: Locale) : Consumer<String> {

    override fun accept(t: String) {
        val authNetworkHelper = StorageSplashRepositoryHawkImpl
        val profile = authNetworkHelper.getProfile()
        // The profile is read before this check, and profile!! relies on profileIsNotEmpty meaning
        // getProfile returned non-null; the nullable statistics fields are passed on as null.
        if (authNetworkHelper.profileIsNotEmpty()) {
            presenter.viewState.showProfile(
                    profile!!.phoneNumber,
                    profile.statisticsResponse?.distance,
                    profile.statisticsResponse?.kcal,
                    profile.statisticsResponse?.tripCount,
                    profile.relativePhotoUrl)
            presenter.viewState.setRegistrationState(
                    presenter.determineUserRegistrationState(profile))
        } else {
            // With no stored profile the presenter fetches it instead, so the view is not updated
            // here.
            presenter.getProfileInfo()
        }
        presenter.getBonusInfo()

        presenter.viewState.showNavigationDrawerMenu(FeaturesRepository.isNewsFeatureEnabled())
        // Both flags are set synchronously, before any news or gift callback can run.
        presenter.isNavDrawerInit = true

        presenter.hasAuth = true

        if (FeaturesRepository.isImportantNewsFeatureEnabled()) {
            NewsRepositoryProvider.instance
                    .getNews(location, sysLocale).addSchedulers()
                    .subscribe(Consumer {

                        presenter.viewState.showUnreadNewsIndicator(
                                NewsRepositoryProvider.instance.hasUnreadNews())

                        // This flag is cleared below after one pass, so later news loads skip this
                        // block until something sets it again.
                        if (StorageRepositoryImpl.getNeedShowOnStartNews()) {
                            NewsRepositoryProvider.instance.getImportantNews()
                                    .filter { listOf(ShowMethod.Everystart, ShowMethod.Once).contains(it.showMethod) }
                                    .filter { !StorageRepositoryImpl.getReadNewsId().contains(it.id) }
                                    .forEach {
                                        presenter.viewState.showImportantNews(it)
                                        if (it.showMethod == ShowMethod.Once) {
                                            StorageRepositoryImpl.addReadNewsId(it)
                                        }
                                    }
                            // The flag is cleared even when no news item matched.
                            StorageRepositoryImpl.setNeedShowOnStartNews(false)
                        }
                    }, Consumer {
                        // Ignore
                    })
        }

        FirstLaunchGiftInteractor().isFirstLaunchWithGift().addSchedulers()
                .subscribe(Consumer {
                    // Any other launch status leads to no dialog.
                    if (it is FirstLaunchGiftInteractor.FirstLaunchStatus.FirstLaunchWithGift) {
                        presenter.viewState.showGiftDialog(it.bonuses)
                    }
                }, presenter::handleError)
    }
}
