/*
 * Declares the calls the presenter makes on this screen and, by annotation, which calls Moxy
 * stores for a later view and which it drops.
 */
package ru.altavan.app.ui.main.profileEdit

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.data.api.model.ProfileResponse
import ru.altavan.app.ui.base.BaseView

/**
 * Methods without their own annotation, such as showProfile, saveButtonEnabled and finish, use
 * this AddToEndSingleStrategy default.
 */
@StateStrategyType(AddToEndSingleStrategy::class)
interface ProfileEditView : BaseView {

    @StateStrategyType(SkipStrategy::class)
    fun checkCameraPermission(requestCode: Int)

    @StateStrategyType(SkipStrategy::class)
    fun requestCameraPermission(requestCode: Int)

    fun showProfile(profile: ProfileResponse)

    /**
     * Stored until executed once, then removed.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun takePhoto()

    fun saveButtonEnabled(isEnabled: Boolean)

    @StateStrategyType(SkipStrategy::class)
    fun showToast()

    fun finish()
}
