/*
 * Builds the alert dialog shown after a completed payment. It reads a points amount and a wallet
 * type name from its arguments, inflates a custom layout, and puts an HTML-formatted message into
 * its text view. For PACKET or DEBT wallets the message embeds the passed points. For any other
 * type it embeds the deposit amount kept in StorageRepositoryImpl, and that stored amount is then
 * reset to zero. showDialog must attach the arguments before the framework calls onCreateDialog,
 * which asserts they are non-null.
 */
package ru.altavan.app.ui.main.wallet.dialog

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import android.widget.TextView

import ru.altavan.app.R
import ru.altavan.app.data.api.model.WalletType
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.utils.NumberFormatter

class SuccessfulPurchaseDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // arguments!! throws if the dialog is shown without a bundle; getDouble yields 0.0 when
        // the key is absent.
        val points = arguments!!.getDouble(ARG_POINTS_ID)
        val walletType = arguments!!.getString(ARG_WALLET_TYPE)

        val builder = AlertDialog.Builder(activity!!)
        val inflater = activity!!.layoutInflater

        val view = inflater.inflate(R.layout.dialog_successful_purchase, null)

        builder.setView(view)
        // The type is compared by enum name because showDialog stores only the name string; any
        // other value, including null, takes the deposit branch.
        if (walletType == WalletType.PACKET.name || walletType == WalletType.DEBT.name) {
            // The fromHtml overload with flags exists only from API 24 (N); older devices fall
            // back to the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.findViewById<TextView>(R.id.textViewSuccessfulPurchase)!!.text =
                    Html
                        .fromHtml(
                            String.format(
                                resources.getString(R.string.purchase_successful_message),
                                NumberFormatter.format("###,###.##", points).toString()
                            ), Html.FROM_HTML_MODE_COMPACT
                        )
            } else {
                view.findViewById<TextView>(R.id.textViewSuccessfulPurchase)!!.text =
                    Html
                        .fromHtml(
                            String.format(
                                resources.getString(R.string.purchase_successful_message),
                                NumberFormatter.format("###,###.##", points).toString()
                            )
                        )
            }
        } else {
            // This branch ignores the points argument and reads the amount from storage instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.findViewById<TextView>(R.id.textViewSuccessfulPurchase)!!.text =
                    Html
                        .fromHtml(
                            String.format(
                                resources.getString(R.string.deposit_successful_message),
                                NumberFormatter.format("###,###.##", StorageRepositoryImpl.getDepositAmount()).toString()
                            ), Html.FROM_HTML_MODE_LEGACY
                        )
            } else {
                view.findViewById<TextView>(R.id.textViewSuccessfulPurchase)!!.text =
                    Html
                        .fromHtml(
                            String.format(
                                resources.getString(R.string.deposit_successful_message),
                                NumberFormatter.format("###,###.##", StorageRepositoryImpl.getDepositAmount()).toString()
                            )
                        )

            }
        }
        view.findViewById<Button>(R.id.okButton)!!.setOnClickListener {
            dismiss()
        }
        // Runs after either branch has built its text, so the deposit is read before being
        // cleared; any later deposit message shows 0 unless a new amount is stored first.
        StorageRepositoryImpl.putDepositAmount(0.0)
        return builder.create()
    }

    companion object {

        /**
         * Bundle keys shared by showDialog, which writes them, and onCreateDialog, which reads
         * them.
         */
        private val ARG_POINTS_ID = "points"

        private val ARG_WALLET_TYPE = "wallet_type"
    }


    // Sets the arguments on this instance and shows it
    fun showDialog(fragmentManager: FragmentManager, points: Double, walletType: WalletType){
        val bundle = Bundle()
        bundle.putDouble(ARG_POINTS_ID,points)
        bundle.putString(ARG_WALLET_TYPE,walletType.name)
        arguments =
            bundle
        // show commits a fragment transaction; onCreateDialog runs afterwards and reads the bundle
        // assigned just above.
        show(fragmentManager, "javaClass")
    }
}
