/*
 * Shows a dialog where the user picks a star rating or, in the negative-review step, types a
 * comment instead. Each widget event goes to RateAppPresenter, which answers through setState,
 * redirectToMarket and closeDialog. The host context must implement RateAppListener, and
 * closeDialog reports the done flag to it once, whether the dialog is closed by the presenter or
 * destroyed.
 */
package ru.altavan.app.ui.main.rateApp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.RatingBar
import com.google.android.material.textfield.TextInputLayout
import moxy.presenter.InjectPresenter
import ru.altavan.app.R
import ru.altavan.app.ui.base.BaseDialogFragment

class RateAppDialog : BaseDialogFragment(), RateAppView {

    @InjectPresenter
    lateinit var presenter: RateAppPresenter
    /**
     * Set to true by each rate button press and reset to false when the negative-review step is
     * shown, so rating, landing in that step, then dismissing reports false.
     */
    var done = false
    /**
     * Keeps the listener to one call, since dismiss leads to onDestroy, which calls closeDialog
     * again.
     */
    private var closed = false
    private lateinit var listener: RateAppListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isCancelable = true
        return inflater.inflate(R.layout.dialog_rate_app, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only user-made changes are forwarded, and the float rating is truncated, so 3.5 stars
        // becomes 3.
        requireView().findViewById<RatingBar>(R.id.ratingBar)!!.setOnRatingBarChangeListener { _, rating, fromUser ->
            if (fromUser) {
                presenter.onRatingSet(rating.toInt())
            }
        }
        requireView().findViewById<Button>(R.id.buttonPay)!!.setOnClickListener {
            // Set before the presenter call so the value is already in place when the presenter's
            // response closes the dialog.
            done = true
            presenter.onRateButtonClick()
        }
        requireView().findViewById<Button>(R.id.buttonCancel)!!.setOnClickListener {
            presenter.onBackClick()
        }
        requireView().findViewById<TextInputLayout>(R.id.commentEditText)!!.editText!!.addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        presenter.onCommentChange(s.toString())
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }
                }
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context without RateAppListener fails at once with ClassCastException, so
        // listener is set before any closeDialog can run.
        if (context !is RateAppListener) {
            throw ClassCastException("$context must implement MyListFragment.MyCustomObjectListener")
        }
        listener = context
    }

    override fun onResume() {
        val params = dialog?.window?.attributes
        params?.width = WindowManager.LayoutParams.MATCH_PARENT
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog?.window?.attributes = params as WindowManager.LayoutParams
        super.onResume()
    }

    override fun redirectToMarket() {
        //start market
        val uri = Uri.parse("market://details?id=" + context?.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // Keep the store activity out of history and open it in a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context?.packageName)))
        }
        closeDialog()
    }

    /**
     * RaitingSelection shows only the stars; NegativeReview hides them and shows the comment field
     * and cancel button.
     */
    override fun setState(state: RateAppView.State) {
        when (state) {
            RateAppView.State.RaitingSelection -> {
                requireView().findViewById<RatingBar>(R.id.ratingBar)!!.visibility = View.VISIBLE
                requireView().findViewById<TextInputLayout>(R.id.commentEditText)!!.visibility = View.GONE
                requireView().findViewById<Button>(R.id.buttonCancel)!!.visibility = View.GONE
            }
            RateAppView.State.NegativeReview -> {
                done = false
                requireView().findViewById<RatingBar>(R.id.ratingBar)!!.visibility = View.GONE
                requireView().findViewById<TextInputLayout>(R.id.commentEditText)!!.visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.buttonCancel)!!.visibility = View.VISIBLE
            }
        }
    }


    override fun closeDialog() {
        if (closed) return
        closed = true
        listener.onAppRated(done)
        dismiss()
    }

    override fun onDestroy() {
        // Lets a cancel by back key or outside touch still reach the listener.
        closeDialog()
        super.onDestroy()
    }


    /**
     * Empty; these view calls do nothing in this dialog.
     */
    override fun showBluetoothProgress(need: Boolean) {
    }

    override fun showLocationError() {
    }

    interface RateAppListener {
        fun onAppRated(done: Boolean)
    }
}
