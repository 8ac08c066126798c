/*
 * Gives Moxy fragments one shared implementation of the BaseView commands. Errors become alert
 * dialogs with a single OK button, loading states become progress dialogs the user cannot cancel,
 * and an authorization failure wipes stored data and opens the phone entry screen. Two dialog
 * fields let the general and bluetooth loaders be shown and dismissed separately, though
 * hideLoading closes both.
 */
package ru.altavan.app.ui.base

import android.app.ProgressDialog
import android.view.View
import moxy.MvpAppCompatFragment
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity
import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.login.phone.EnterPhoneActivity

abstract class BaseFragment : MvpAppCompatFragment(), BaseView {

    /**
     * Holds the current general loader; each showLoading call replaces it with a new dialog, and
     * the field still points to it after dismissal.
     */
    var dialog: ProgressDialog? = null
    var dialogBluetooth: ProgressDialog? = null

    override fun showNetworkError() {
        error(getString(R.string.network_error))
    }

    override fun showUnknownError() {
        error(getString(R.string.unknown_error))
    }

    override fun showError(message: String) {
        error(message)
    }

    override fun showAuthorizationError() {
        // Clears the API base URL and all stored data before opening the phone entry screen, so
        // the next session has to start again from login.
        App.CUSTOMER_API_URL = ""
        StorageRepositoryImpl.clearAll()
        requireActivity().startActivity<EnterPhoneActivity>()
    }

    override fun showNotFoundError() {
        error(getString(R.string.error_404))
    }

    override fun showInternalServerError() {
        activity?.alert(Appcompat, getString(R.string.error_500), getString(R.string.error_text)) {
            positiveButton(getString(R.string.ok_text)) {
            }
        }?.show()
    }

    override fun showBadGatewayError() {
        activity?.alert(Appcompat, getString(R.string.error_502), getString(R.string.error_text)) {
            positiveButton(getString(R.string.ok_text)) {
            }
        }?.show()
    }

    override fun showLoading() {
        // Dismisses any earlier loader first so that repeated calls never stack two dialogs;
        // setCancelable(false) stops the back button from closing it.
        dialog?.dismiss()
        dialog = requireActivity().indeterminateProgressDialog(getString(R.string.loader))
            .apply {
                setCancelable(false)
                show()
            }
    }

    override fun showBluetoothLoading() {
        dialogBluetooth?.dismiss()
        dialogBluetooth = requireActivity().indeterminateProgressDialog("Подключение по bluetooth...")
            .apply {
                setCancelable(false)
                show()
            }
    }

    override fun hideLoading() {
        dialog?.dismiss()
        dialogBluetooth?.dismiss()
    }

    override fun hideBluetoothLoading() {
        dialogBluetooth?.dismiss()
    }

    override fun disableButton(buttonView: View, block: Boolean) {
        if (block) {
            buttonView.isEnabled = false
        } else {
            buttonView.isEnabled = true
        }
    }

    /**
     * Alerts are built on activity, so nothing appears while the fragment is detached; the passed
     * text is the dialog message and R.string.error_text is its title.
     */
    protected fun error(message: String) {
        activity?.alert(Appcompat, message, getString(R.string.error_text)) {
            positiveButton(getString(R.string.ok_text)) {
            }
        }?.show()
    }
}
