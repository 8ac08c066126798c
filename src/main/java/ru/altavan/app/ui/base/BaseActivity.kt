/*
 * Base class for Moxy MVP screens that turns the BaseView callbacks into Android UI. Error
 * callbacks show alert dialogs through error() or their own builders, with
 * TraceIdUtil.appendTraceId added to each message. An authorization error instead blanks
 * App.CUSTOMER_API_URL, calls StorageRepositoryImpl.clearAll() and starts EnterPhoneActivity. Two
 * ProgressDialog fields hold the general loader and the Bluetooth loader: the show methods replace
 * them and hideLoading dismisses both. onPostCreate sets up the toolbar up arrow, and
 * onOptionsItemSelected finishes the activity when it is tapped.
 */
package ru.altavan.app.ui.base

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import moxy.MvpAppCompatActivity
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity
import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.login.phone.EnterPhoneActivity
import ru.altavan.app.utils.TraceIdUtil

@SuppressLint("Registered")
abstract class BaseActivity : MvpAppCompatActivity(), BaseView {
    /**
     * The current general loader. showLoading dismisses the previous dialog before replacing it,
     * so this field holds at most one live loader.
     */
    var dialog: ProgressDialog? = null
    var dialogBluetooth: ProgressDialog? = null

    /**
     * Runs at construction, before onCreate, so AppCompat can inflate vector drawables referenced
     * from resources. The flag is process-wide.
     */
    init {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow enabled in onPostCreate reports this id. The activity finishes, and
            // super's result is still returned.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back_icon)
    }

    override fun showNetworkError() {
        val network: String = getString(R.string.network_error)
        error(network)
    }

    override fun showUnknownError() {
        // Only writes to the log; the user sees nothing for this callback.
        Log.e("Unknown error", getString(R.string.unknown_error));
    }

    override fun showError(message: String) {
        error(message)
    }

    override fun showAuthorizationError() {
        // The customer URL and storage are cleared before the phone entry screen opens; this
        // activity itself is not finished.
        App.CUSTOMER_API_URL = ""
        StorageRepositoryImpl.clearAll()
        startActivity<EnterPhoneActivity>()
    }

    override fun showNotFoundError() {
        val notFoundError = getString(R.string.error_404)
        error(notFoundError)
    }

    override fun showInternalServerError() {
        AlertDialog.Builder(this)
                .setTitle(R.string.error_text)
                .setMessage(TraceIdUtil.appendTraceId(getString(R.string.error_500)))
                .setPositiveButton(getString(R.string.ok_text)) { _, _ ->

                }
                .show()
    }

    override fun showBadGatewayError() {
        AlertDialog.Builder(this)
                .setTitle(R.string.error_text)
                .setMessage(TraceIdUtil.appendTraceId(getString(R.string.error_502)))
                .setPositiveButton(getString(R.string.ok_text)) { _, _ ->

                }
                .show()
    }

    override fun showLoading() {
        dialog?.dismiss()
        dialog = indeterminateProgressDialog(getString(R.string.loader))
        dialog?.setCancelable(false)
        dialog?.show()
    }

    override fun showBluetoothLoading() {
        // Dismissing first keeps repeated calls from leaving an unreferenced dialog on screen.
        dialogBluetooth?.dismiss()
        dialogBluetooth = indeterminateProgressDialog("Подключение по bluetooth...")
        dialogBluetooth?.setCancelable(false)
        dialogBluetooth?.show()
    }

    override fun hideLoading() {
        // Both loaders close here, so hiding the general loader also ends any Bluetooth loader.
        dialog?.dismiss()
        dialogBluetooth?.dismiss()
    }

    override fun hideBluetoothLoading() {
        dialogBluetooth?.dismiss()
    }

    override fun disableButton(buttonView: View, block: Boolean) {
        // For example, block = true gives isEnabled = false.
        buttonView.isEnabled = if (block) false else true
    }

    /**
     * Shared dialog for network, 404 and custom messages. The OK button has a null listener, so it
     * only closes the dialog.
     */
    protected fun error(message: String) {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.error_text))
                .setMessage(TraceIdUtil.appendTraceId(message))
                .setPositiveButton(getString(R.string.ok_text), null)
                .show()
    }

    protected fun getStatusBarHeight(): Int {
        var result = 0
        // getIdentifier returns 0 when the dimen does not exist, and the method then returns 0 px.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    protected fun setMargins(v: View, l: Int, t: Int, r: Int, b: Int) {
        // Views whose layout params carry no margins are left unchanged.
        if (v.layoutParams is ViewGroup.MarginLayoutParams) {
            val p = v.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(l, t, r, b)
            v.requestLayout()
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    protected fun showHideBottomNavBar() {
        // API 19 and above
        if (Build.VERSION.SDK_INT >= 19) {
            // Assigning, rather than or-ing, replaces any other system UI flags. With the sticky
            // flag, a swipe shows the bar only briefly.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    protected fun hideKeyboard(): Boolean {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        var view: View? = currentFocus
        // When nothing has focus, a new View is created so that view is non-null for the call
        // below.
        if (view == null) {
            view = View(this)
        }
        imm?.hideSoftInputFromWindow(view.windowToken, 0)

        // Always returns false.
        return false
    }
}
