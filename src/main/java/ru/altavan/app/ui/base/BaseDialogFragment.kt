/*
 * Base dialog fragment that renders what a presenter sends through BaseDialogView as toasts, alert
 * dialogs and a progress dialog. The only state it keeps is loadingDialog. closeDialog hides that
 * dialog before dismissing the fragment. The class is abstract, so subclasses must supply
 * showBluetoothProgress and showLocationError.
 */
package ru.altavan.app.ui.base

import android.app.ProgressDialog
import android.widget.Toast
import moxy.MvpAppCompatDialogFragment
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity
import ru.altavan.app.App
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.login.phone.EnterPhoneActivity

abstract class BaseDialogFragment : MvpAppCompatDialogFragment(), BaseDialogView {

    /**
     * Keeps the current progress dialog so a later showLoading call can dismiss it. It is null
     * until loading is first shown.
     */
    var loadingDialog: ProgressDialog? = null

    override fun showError(message: String) {
        Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG)
            .apply { show() }
            .show()
    }

    override fun showAuthorizationError() {
        // Wipes the stored API URL and all stored data before opening phone entry, so the user
        // signs in from an empty state.
        App.CUSTOMER_API_URL = ""
        StorageRepositoryImpl.clearAll()
        requireActivity().startActivity<EnterPhoneActivity>()
    }

    override fun showNotFoundError() {
        throw IllegalStateException(getString(ru.altavan.app.R.string.error_404))
    }

    override fun showInternalServerError() {
        // The activity is null once the fragment is detached, and then no alert is built or shown.
        activity?.alert(
            Appcompat,
            getString(ru.altavan.app.R.string.error_500),
            getString(ru.altavan.app.R.string.error_text)
        ) {
            positiveButton(getString(ru.altavan.app.R.string.ok_text)) {}
        }?.show()
    }

    override fun showBadGatewayError() {
        activity?.alert(
            Appcompat,
            getString(ru.altavan.app.R.string.error_502),
            getString(ru.altavan.app.R.string.error_text)
        ) {
            positiveButton(getString(ru.altavan.app.R.string.ok_text)) {}
        }?.show()
    }

    override fun showLoading(needShow: Boolean) {
        if (needShow) {
            // The field is overwritten on the next line, so the old dialog is dismissed first to
            // keep at most one spinner open.
            loadingDialog?.dismiss()
            loadingDialog = requireActivity().indeterminateProgressDialog(getString(ru.altavan.app.R.string.loader))
            loadingDialog!!.setCancelable(true)
        } else {
            loadingDialog?.dismiss()
        }
    }

    override fun closeDialog() {
        showLoading(false)
        dismiss()
    }

    override fun showNetworkError() {
        val toast = Toast.makeText(this.requireActivity(), ru.altavan.app.R.string.network_error, Toast.LENGTH_SHORT)
        toast.show()
    }

    override fun showUnknownError() {
        val toast = Toast.makeText(this.requireActivity(), ru.altavan.app.R.string.unknown_error, Toast.LENGTH_SHORT)
        toast.show()
    }

}
