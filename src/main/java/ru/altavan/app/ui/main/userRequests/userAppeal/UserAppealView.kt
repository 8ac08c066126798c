/*
 * Lists the calls UserAppealPresenter makes on its screen in addition to BaseView. The
 * interface-level AddToEndSingleStrategy keeps only the latest of each such call for replay.
 */
package ru.altavan.app.ui.main.userRequests.userAppeal

import android.net.Uri

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.data.api.model.UserAppeal
import ru.altavan.app.ui.base.BaseView

@StateStrategyType(AddToEndSingleStrategy::class)
interface UserAppealView : BaseView {

    fun showUserAppeal(userAppeal: UserAppeal)

    fun setupPhoto(photos: MutableList<Uri>)

    fun validateForm()

    fun updateUserAppealUI()
}
