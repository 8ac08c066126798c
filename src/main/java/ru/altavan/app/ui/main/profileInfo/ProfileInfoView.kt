package ru.altavan.app.ui.main.profileInfo

import moxy.viewstate.strategy.SkipStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.data.api.model.ProfileResponse
import ru.altavan.app.ui.base.BaseView

interface ProfileInfoView : BaseView {
    /**
     * SkipStrategy keeps no copy, so a view attached later never receives an earlier profile.
     */
    @StateStrategyType(value = SkipStrategy::class)
    fun showProfileInfo(profile: ProfileResponse)
}
