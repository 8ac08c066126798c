/*
 * Lists the user's bound payment cards and lets them remove one or open CardBindingActivity to add
 * another. A row click records the row position and card id, then shows a confirmation built from
 * a single reused AlertDialog.Builder. Its positive button sends the id to the presenter, which
 * answers through deleteCardSuccess, where the recorded row is removed. Cards are reloaded on
 * every onResume, so returning from CardBindingActivity refreshes the list.
 */
package ru.altavan.app.ui.main.wallet.fragment.binding_cards

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration

import kotlinx.android.synthetic.main.fragment_bind_cards.view.*

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import org.jetbrains.anko.support.v4.startActivity

import ru.altavan.app.R
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.ui.base.BaseFragment
import ru.altavan.app.ui.main.wallet.adapter.BindingCardsAdapter
import ru.altavan.app.ui.main.wallet.card_binding.CardBindingActivity

class BindingCardsFragment : BaseFragment(), BindingCardsView {

    @InjectPresenter
    lateinit var presenter: BindingCardsPresenter

    @ProvidePresenter
    fun providePresenter(): BindingCardsPresenter {
        return BindingCardsPresenter(AnalyticServiceProvider.instance)
    }

    /**
     * -1 means no row selected; it is set by a click and reset after a successful deletion.
     */
    private var mPosition = -1
    /**
     * Kept as a builder so each click can change the title and message; every show() creates a new
     * dialog from it.
     */
    private var alertDialog: AlertDialog.Builder? = null
    private lateinit var bindingCardsAdapter: BindingCardsAdapter
    /**
     * Assigned only in the click handler, and read only by the positive button, which can be
     * reached only after such a click.
     */
    private lateinit var cardId: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_bind_cards, container, false)
        val dividerItemDecoratorVertical =
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val dividerDrawable = ContextCompat.getDrawable(context!!, R.drawable.divider_line_small)
        dividerItemDecoratorVertical.setDrawable(dividerDrawable!!)
        view.bindginCardsList.addItemDecoration(dividerItemDecoratorVertical)
        // The adapter starts empty; showBindingCards later replaces its contents.
        bindingCardsAdapter = BindingCardsAdapter(ArrayList(), object : BindingCardsAdapter.InteractionListener {
            override fun onClick(cardResponse: CardsResponse, position: Int) {
                mPosition = position
                cardId = cardResponse.id
                // The title ends with the last four characters of the card number, e.g.
                // "4111111111111111" gives "1111". A number shorter than four characters makes
                // substring throw.
                alertDialog?.setTitle("${getString(R.string.remove_card_dialog_text)} ** ${cardResponse.cardNumber.substring(
                    cardResponse.cardNumber.length - 4,
                    cardResponse.cardNumber.length
                )} ?")
                alertDialog?.setMessage(getString(R.string.are_you_sure_remove_card_dialog_text))
                alertDialog?.show()
            }
        })
        view.bindginCardsList.adapter = bindingCardsAdapter
        // Until this runs alertDialog is null, and the ?. calls in the click handler would
        // silently do nothing.
        initDialog()
        view.bindCard.setOnClickListener {
            startActivity<CardBindingActivity>()
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        presenter.getBindingCards()
    }

    override fun onStop() {
        presenter.dispatchOnStop()
        super.onStop()
    }

    override fun showBindingCards(cardsResponse: List<CardsResponse>) {
        bindingCardsAdapter.setBindingCards(cardsResponse)
    }

    override fun deleteCardSuccess() {
        // This relies on mPosition still pointing at the row that was confirmed for deletion.
        bindingCardsAdapter.removeItem(mPosition)
        mPosition = -1
        Toast.makeText(requireActivity(), getString(R.string.card_bind_success_text), Toast.LENGTH_SHORT)
            .show()
    }

    private fun initDialog() {
        alertDialog = AlertDialog.Builder(context!!)
        // The guard skips the delete request when no row has been recorded.
        alertDialog!!.setPositiveButton(getString(R.string.remove), DialogInterface.OnClickListener { dialog, which ->
            if (mPosition > -1) {
                presenter.deleteCard(cardId)
            }
            dialog.dismiss()
        })
            .setNegativeButton(getString(R.string.cancel_text), DialogInterface.OnClickListener { dialog, which -> })
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }
}
