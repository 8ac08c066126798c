package ru.altavan.app.ui.main.profileInfo

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.data.api.model.ProfileResponse
import ru.altavan.app.ui.base.BaseView

interface ProfileInfoView : BaseView {
    /**
     * AddToEndSingleStrategy keeps the latest profile, so a view attached later still receives it.
     */
    @StateStrategyType(value = AddToEndSingleStrategy::class)
    fun showProfileInfo(profile: ProfileResponse)
}
