/*
 * Declares the calls the report-problem presenter makes on its screen, on top of those inherited
 * from BaseView.
 */
package ru.altavan.app.ui.main.reportProblem

import android.net.Uri
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.data.api.model.UserProblem
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.ui.base.BaseView

/**
 * Sets AddToEndSingleStrategy for every method declared here, which is why their commands are
 * queued and replayed on attach.
 */
@StateStrategyType(AddToEndSingleStrategy::class)
interface ReportProblemView : BaseView {

    fun showAddress(address: String)

    fun onPhotoAdded()

    fun onPhotoRemoved(position: Int)

    fun showAvailableProblems(problemsList: List<UserProblem>)

    fun enableSendButton(isEnabled: Boolean)

    fun closeScreen()

    fun setupPhoto(photos: List<Uri>)

    fun setupVehicleType(vehicleType: VehicleModel.Type?)

    fun onCountRefresh(list: List<String>)

    fun exit()

    fun savedEmailSuccess()
}
