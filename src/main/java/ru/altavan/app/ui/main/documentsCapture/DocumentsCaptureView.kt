/*
 * Declares the screen contract for capturing the passport pages and a selfie. A presenter moves
 * the screen through the State steps and finally hands back three image URIs, any of which may be
 * null.
 */
package ru.altavan.app.ui.main.documentsCapture

import android.net.Uri
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.ui.base.BaseView

@StateStrategyType(AddToEndSingleStrategy::class)
interface DocumentsCaptureView: BaseView {
    fun setState(state: State)

    fun finishDocumentCapturing(passportMainPageUri: Uri?, passportRegistrationPageUri: Uri?, selfieUri: Uri?)

    enum class State {
        CheckPermissions,
        TakePassportMainPagePicture,
        ConfirmPassportMainPagePicture,
        TakePassportRegistrationPagePicture,
        ConfirmPassportRegistrationPagePicture,
        TakeSelfiePicture,
        ConfirmSelfiePicture
    }
}
