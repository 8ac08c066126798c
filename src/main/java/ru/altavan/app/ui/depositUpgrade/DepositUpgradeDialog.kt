/*
 * Builds the dialog's views in code and leaves the decisions to the Moxy presenter. Clicks go to
 * the presenter, and the presenter answers through the DepositUpgradeView methods. onCreateDialog
 * creates every view before calling presenter.onAttach with the deposit id, because the
 * presenter's callbacks write into those views. The pay button starts disabled, and the spinner
 * and the attach button start hidden until the presenter enables or shows them.
 */
package ru.altavan.app.ui.depositUpgrade

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import moxy.presenter.InjectPresenter
import org.jetbrains.anko.startActivity
import ru.altavan.app.R
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.PackagesResponseData
import ru.altavan.app.ui.base.BaseDialogFragment
import ru.altavan.app.ui.main.wallet.MyWalletActivity

/**
 * Offers to raise the deposit to the package the server asked for, paid from a stored card. The
 * host implements DepositUpgradeListener and hears of a successful payment.
 */
class DepositUpgradeDialog : BaseDialogFragment(), DepositUpgradeView {

    /**
     * Filled in by the generated presenters binder; it must be set before onCreateDialog uses it.
     */
    @InjectPresenter
    lateinit var presenter: DepositUpgradePresenter

    /**
     * These views are created in onCreateDialog; a view callback arriving before that would find
     * them uninitialized and throw.
     */
    private lateinit var textInfo: TextView
    private lateinit var spinnerCards: Spinner
    private lateinit var buttonAttachCard: Button
    private lateinit var buttonPay: Button

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        textInfo = TextView(ctx)
        spinnerCards = Spinner(ctx).apply { visibility = View.GONE }
        buttonAttachCard = Button(ctx).apply {
            setText(R.string.registration_chat_attach_card_button_label)
            visibility = View.GONE
            // Opens the wallet to attach a card and closes this dialog, so the user has to come
            // back to pay.
            setOnClickListener { requireActivity().startActivity<MyWalletActivity>(); dismiss() }
        }
        buttonPay = Button(ctx).apply {
            setText(R.string.payment)
            isEnabled = false
            setOnClickListener { presenter.onPayClick() }
        }
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
            listOf(textInfo, spinnerCards, buttonAttachCard, buttonPay).forEach { addView(it) }
        }
        // A missing id reaches the presenter as an empty string.
        presenter.onAttach(requireArguments().getString(EXTRA_DEPOSIT_ID, ""))
        return AlertDialog.Builder(ctx)
            .setView(layout)
            .setNegativeButton(android.R.string.cancel) { _, _ -> presenter.onCancelClick() }
            .create()
    }

    override fun close() {
        dismiss()
    }

    override fun showDepositInfo(deposit: PackagesResponseData) {
        // E.g. a package named "Standard" shows as "Standard: " followed by its formatted deposit
        // amount.
        textInfo.text = "${deposit.name}: ${deposit.depositAmount.getValueFormatted()}"
    }

    override fun showNoDepositError() {
        textInfo.setText(R.string.deposit_error_text)
    }

    override fun showCards(cards: List<CardsResponse>) {
        spinnerCards.visibility = View.VISIBLE
        spinnerCards.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item,
            cards.map { it.cardNumber })
        spinnerCards.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                presenter.onCardSelected(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    override fun showAttachCardButton() {
        buttonAttachCard.visibility = View.VISIBLE
    }

    override fun activatePayButton() {
        buttonPay.isEnabled = true
    }

    override fun showPaySuccess() {
        (activity as? DepositUpgradeListener)?.onDepositUpgraded()
        dismiss()
    }

    override fun showBluetoothProgress(need: Boolean) {
    }

    override fun showLocationError() {
    }

    interface DepositUpgradeListener {
        fun onDepositUpgraded()
    }

    companion object {
        private const val EXTRA_DEPOSIT_ID = "deposit_id"

        /**
         * The id goes into the arguments so that it survives recreation of the fragment.
         */
        fun newInstance(depositId: String) = DepositUpgradeDialog().apply {
            arguments = Bundle().apply { putString(EXTRA_DEPOSIT_ID, depositId) }
        }
    }
}
