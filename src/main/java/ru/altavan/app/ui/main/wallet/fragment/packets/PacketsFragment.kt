/*
 * Shows the bonus packets a user can buy and starts a purchase when one is tapped. Clicks in the
 * BonusesPacketsAdapter go to PacketsPresenter, which checks solvency and calls back either
 * showAttentionDialog or showCardSelectorDialog. Saved bank cards are reloaded on each onResume
 * and kept in bindingCardsList, which the card selector dialog receives. onUpdateProfilePurchase
 * publishes purchased points on RxBus as an OnboardingFinishEvent for the packet wallet.
 */
package ru.altavan.app.ui.main.wallet.fragment.packets

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.altavan.app.R
import ru.altavan.app.RxBus
import ru.altavan.app.data.api.model.BonusesPacketsResponse
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.OnboardingFinishEvent
import ru.altavan.app.data.api.model.WalletType
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.repository.PaymentRepository
import ru.altavan.app.ui.base.BaseFragment
import ru.altavan.app.ui.main.wallet.adapter.BonusesPacketsAdapter
import ru.altavan.app.ui.main.wallet.dialog.AttentionDialog
import ru.altavan.app.ui.main.wallet.dialog.SelectorCardDialog
import ru.altavan.app.ui.main.wallet.promo_code.PromoCodeActivity
import ru.altavan.app.utils.gone
import ru.altavan.app.utils.show

class PacketsFragment : BaseFragment(), PacketsView, SelectorCardDialog.PurchaseDialogListener {

    /**
     * This property is set by the binder's bind. As a lateinit it must be assigned before the
     * click listener or onResume read it.
     */
    @InjectPresenter
    lateinit var presenter: PacketsPresenter

    @ProvidePresenter
    fun providePresenter() = PacketsPresenter(AnalyticServiceProvider.instance)

    private lateinit var bonusesPacketsAdapter: BonusesPacketsAdapter
    /**
     * Holds the latest cards from showBindingCards. The same list object is passed to
     * SelectorCardDialog, so it is cleared and refilled in place rather than replaced.
     */
    private val bindingCardsList: MutableList<CardsResponse> = ArrayList()

    /**
     * This is the PurchaseDialogListener callback. The points are published tagged
     * WalletType.PACKET, so RxBus subscribers can tell which wallet was topped up.
     */
    override fun onUpdateProfilePurchase(points: Double) {
        RxBus.publish(OnboardingFinishEvent(points, WalletType.PACKET))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_packets, container, false)
        // The adapter starts empty; showBonusesPackets fills it once the presenter's request
        // succeeds.
        val bonusesPacketsList: MutableList<BonusesPacketsResponse> = ArrayList()
        val listener: BonusesPacketsAdapter.InteractionListener = object : BonusesPacketsAdapter.InteractionListener {
            override fun onClick(bonusesPacketsItem: BonusesPacketsResponse) {
                // Every click here passes WalletType.PACKET, along with the packet's id and the
                // value of its bonus charge.
                presenter.onBonusPackageClick(
                    bonusesPacketsItem.id, bonusesPacketsItem.bonusCharge.value, WalletType.PACKET
                )
            }
        }
        bonusesPacketsAdapter = BonusesPacketsAdapter(bonusesPacketsList, listener)
        // The !! throws if the inflated layout has no bonusesPacketsList view.
        view.findViewById<RecyclerView>(R.id.bonusesPacketsList)!!.adapter = bonusesPacketsAdapter
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.titleTextView)!!.setOnClickListener {
            startActivityForResult(Intent(activity, PromoCodeActivity::class.java), -1)
        }
        // The purchase hint is shown only when the activity intent has extras and
        // KEY_EMPTY_BALANCE equals 0. If the key is missing, the default -1 leaves the layout's
        // own visibility. If the intent has no extras at all, the hint is hidden.
        if (activity != null && requireActivity().intent != null &&
            requireActivity().intent.extras != null) {
            val emptyBalance = activity?.intent?.getIntExtra("KEY_EMPTY_BALANCE", -1)
            if (emptyBalance == 0) {
                view.findViewById<AppCompatTextView>(R.id.tvPurchaseHint)!!.show()
            }
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvPurchaseHint)!!.gone()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun showCardSelectorDialog(packageId: String, packageCost: Double, walletType: WalletType) {
        val purchaseDialog = SelectorCardDialog()
        // The selector gets bindingCardsList as it stands right now, which onBonusPackageClick has
        // just refreshed; activity!! throws if the fragment is detached.
        purchaseDialog.showDialog(activity!!.supportFragmentManager, bindingCardsList, packageId, packageCost, WalletType.PACKET)
    }

    override fun showAttentionDialog(status: PaymentRepository.SolvencyStatus) {
        // Reached for the NoCard and NoCardNoDeposit statuses; the dialog gets the status itself.
        val dialog = AttentionDialog.newInstance(status)
        dialog.show(activity!!.supportFragmentManager, AttentionDialog.TAG)
    }

    override fun onResume() {
        super.onResume()
        // Reloads saved cards on every resume so the list is current before any purchase.
        presenter.getBindingCards()
    }

    override fun onStop() {
        // Lets the presenter hide the loading indicator before the fragment stops.
        presenter.dispatchOnStop()
        super.onStop()
    }

    override fun showBonusesPackets(bonusesPackets: List<BonusesPacketsResponse>) {
        bonusesPacketsAdapter.setPackets(bonusesPackets)
    }

    override fun showBindingCards(cardsResponse: List<CardsResponse>) {
        bindingCardsList.clear()
        bindingCardsList.addAll(cardsResponse)
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }
}
