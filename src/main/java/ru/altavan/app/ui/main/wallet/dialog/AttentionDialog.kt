/*
 * Shows an alert whose text and tap action depend on a solvency status. newInstance puts the
 * status into the fragment arguments, and onCreateDialog reads it back from there. It then picks a
 * message string and an action lambda for that status, renders the message as HTML and runs the
 * action when the text is tapped. The defaults set before the branch ask for both a card and a
 * deposit, and every branch except Ok replaces them.
 */
package ru.altavan.app.ui.main.wallet.dialog

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.text.Html
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import kotlinx.android.synthetic.main.dialog_attention.view.*
import org.jetbrains.anko.support.v4.intentFor
import org.jetbrains.anko.support.v4.startActivity
import ru.altavan.app.R
import ru.altavan.app.data.repository.PaymentRepository
import ru.altavan.app.ui.main.map.MapActivity
import ru.altavan.app.ui.main.wallet.MyWalletActivity
import ru.altavan.app.ui.main.wallet.card_binding.CardBindingActivity

/**
 * Argument key shared by newInstance, which writes the status, and onCreateDialog, which reads it.
 */
const val STATUS = "solvency_status"

class AttentionDialog : DialogFragment() {

    companion object {
        private const val REQUEST_WALLET = 1

        val TAG: String = AttentionDialog::class.java.name

        /**
         * The status travels in the arguments bundle rather than a field, so it is still there
         * when the framework re-creates the fragment.
         */
        fun newInstance(status: PaymentRepository.SolvencyStatus) = AttentionDialog().apply {
            val bundle = Bundle()
            bundle.putSerializable(STATUS, status)
            arguments = bundle
        }
    }

    fun showDialog(fragmentManager: FragmentManager) {
        show(fragmentManager, Companion.javaClass.name)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)
        val inflater = activity!!.layoutInflater
        // A nullable cast, so a missing argument gives null and is handled by the else branch
        // below.
        val status = arguments?.getSerializable(STATUS) as PaymentRepository.SolvencyStatus?
        val view = inflater.inflate(R.layout.dialog_attention, null)
        builder.setView(view)
        var message = resources.getString(R.string.attention_dialog_message_no_card_no_deposit)
        // The default action dismisses the dialog and opens card binding with the combined
        // attach-and-deposit flag.
        var action: () -> Unit = {
            dismiss()
            startActivity(intentFor<CardBindingActivity>("extra_is_card_attach_and_update_deposit_action" to true))
        }
        when (status) {
            // This branch leaves the message and action at their defaults.
            PaymentRepository.SolvencyStatus.Ok -> {
                dismiss()
            }
            PaymentRepository.SolvencyStatus.NoCard -> {
                message = resources.getString(R.string.attention_dialog_message_no_card)
                action = {
                    dismiss()
                    startActivity<CardBindingActivity>()
                }
            }
            PaymentRepository.SolvencyStatus.NoDeposit -> {
                message = resources.getString(R.string.attention_dialog_message_no_deposit)
                // The host activity is closed only while this fragment is attached; the wallet
                // then opens with the deposit-update flag.
                action = {
                    if (isAdded) {
                        activity?.finish()
                    }
                    startActivity(intentFor<MyWalletActivity>("extra_is_update_deposit_action" to true))
                }
            }
            // Any other or missing status asks for both a card and a deposit
            else -> {
                message = resources.getString(R.string.attention_dialog_message_no_card_no_deposit)
                action = {
                    // The map stays open beneath, so the rider comes back to it.
                    if (isAdded && activity !is MapActivity) {
                        activity?.finish()
                    }
                    startActivity(intentFor<CardBindingActivity>("extra_is_card_attach_and_update_deposit_action" to true))
                }
            }
        }
        // The two-argument fromHtml overload exists from API 24 (N) on, so older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.textViewAttention.text = Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT)
        } else {
            view.textViewAttention.text = Html.fromHtml(message)
        }

        // The builder sets no buttons, so tapping the text is the only way to run the chosen
        // action.
        view.textViewAttention.setOnClickListener { action() }

        return builder.create()
    }
}
