/*
 * Shows the wallet screen: a three-tab pager, the bonus balance and, when the balance is negative
 * and the config allows it, a debt-payment block. The Moxy presenter drives it. On resume the
 * presenter loads the profile and cards, the card list is stored, and showProfile then updates the
 * balance and the debt. The debt button goes through the presenter's solvency check, which opens
 * either an attention dialog or the card selector through postDebt. An intent extra asks for the
 * deposit dialog after the next profile load, and an RxBus onboarding event shows a purchase
 * dialog and reloads the profile.
 */
package ru.altavan.app.ui.main.wallet

import android.os.Bundle
import android.view.View.GONE
import android.view.View.VISIBLE
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_my_wallet.*
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.altavan.app.R
import ru.altavan.app.RxBus
import ru.altavan.app.data.api.model.BonusesProfileResponse
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.OnboardingFinishEvent
import ru.altavan.app.data.api.model.WalletType
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.PaymentRepository
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.wallet.adapter.SectionsPagerAdapter
import ru.altavan.app.ui.main.wallet.dialog.AttentionDialog
import ru.altavan.app.ui.main.wallet.dialog.SelectorCardDialog
import ru.altavan.app.ui.main.wallet.dialog.SuccessfulPurchaseDialog

/**
 * onCreate only checks whether this key is present; its value is never read.
 */
const val EXTRA_UPDATE_DEPOSIT_ACTION = "extra_is_update_deposit_action"

class MyWalletActivity : BaseActivity(), MyWalletView, SelectorCardDialog.DepositDialogListener {

    @InjectPresenter
    lateinit var presenter: MyWalletPresenter

    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    /**
     * Keeps one list instance, so showBindingCards replaces its contents in place. It stays empty
     * until the first profile load succeeds, so a selector dialog opened earlier gets an empty
     * list.
     */
    private val bindingCardsList: MutableList<CardsResponse> = mutableListOf()

    /**
     * Holds the negative balance, or 0.0 when the balance is zero or positive. For example, a
     * balance of -150.0 gives -150.0 and a balance of 20.0 gives 0.0.
     */
    private var debt = 0.0

    @ProvidePresenter
    fun providePresenter(): MyWalletPresenter {
        return MyWalletPresenter(AnalyticServiceProvider.instance)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_wallet)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        configureTabLayout()

        // Each onboarding-finish event shows its points as a PACKET purchase, then reloads the
        // profile so the balance reflects it.
        RxBus.listen(OnboardingFinishEvent::class.java).subscribe {
            SuccessfulPurchaseDialog().showDialog(supportFragmentManager, it.points, WalletType.PACKET)
            presenter.getProfile()
        }

        // This only sets the presenter flag. The deposit dialog opens after the next successful
        // getProfile, which onResume triggers.
        if (intent.hasExtra(EXTRA_UPDATE_DEPOSIT_ACTION)) {
            presenter.forDepositUpgrade()
        }

        // debt is still 0.0 at this point, so the block and the divider both start hidden until
        // showProfile sets a real value.
        layoutDept.visibility =
            if (debt != 0.0 && ConfigRepositoryProvider.instance.getIsShowPaymentAlert()) VISIBLE else GONE
        depositDivider.visibility =
            if (debt == 0.0 || !ConfigRepositoryProvider.instance.getIsShowPaymentAlert()) GONE else VISIBLE

        buttonDept.setOnClickListener {
            presenter.postDebt()
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.getProfile()
    }

    override fun putOnDeposit() {
        // A deposit has no preset amount, so 0.0 is passed.
        SelectorCardDialog().showDialog(supportFragmentManager, bindingCardsList, 0.0, WalletType.DEPOSIT)
    }

    override fun postDebt() {
        // debt is negative, so negating it gives the amount owed as a positive number. For
        // example, a debt of -150.0 passes 150.0.
        SelectorCardDialog().showDialog(supportFragmentManager, bindingCardsList, -debt, WalletType.DEBT)
    }

    /**
     * The selector dialog calls this after a payment; reloading the profile refreshes the balance
     * and the debt block.
     */
    override fun onUpdateProfileDeposit(points: Double, walletType: WalletType) {
        presenter.getProfile()
        SuccessfulPurchaseDialog().showDialog(supportFragmentManager, points, walletType)

    }

    override fun showDepositError() {
        showError(getString(R.string.deposit_error_text))
    }

    override fun showProfile(profile: BonusesProfileResponse) {
        textViewBalanceAmount.text = profile.bonuses.getValueFormatted()
        // Only a negative balance counts as debt. Zero and positive balances reset debt to 0.0,
        // which hides the block.
        debt = if (profile.bonuses.value < 0) profile.bonuses.value else 0.0
        // The two conditions are exact negations of each other, so the block and the divider are
        // always shown or hidden together.
        layoutDept.visibility =
            if (debt != 0.0 && ConfigRepositoryProvider.instance.getIsShowPaymentAlert()) VISIBLE else GONE
        depositDivider.visibility =
            if (debt == 0.0 || !ConfigRepositoryProvider.instance.getIsShowPaymentAlert()) GONE else VISIBLE
    }

    override fun run3Ds(needSecure3D: Boolean, acsUrl: String, paReq: String, md: String) {
        TODO("not implemented")
    }

    override fun showBindingCards(cardsResponse: List<CardsResponse>) {
        bindingCardsList.clear()
        bindingCardsList.addAll(cardsResponse)
    }

    override fun showAttentionDialog(status: PaymentRepository.SolvencyStatus) {
        AttentionDialog.newInstance(status)
            .show(supportFragmentManager, AttentionDialog.TAG)
    }

    override fun showDepositDialogInfo() {

        AttentionDialog().showDialog(supportFragmentManager)
    }

    /**
     * The page count is read from the tab layout, so the pager gets exactly three pages. The two
     * listeners keep swipes and tab taps in step.
     */
    private fun configureTabLayout() {
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.put_money_tab_title)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.payment_type_tab_title)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.transactions_tab_title)))
        val tabCount = tabLayout.tabCount
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager, tabCount)
        container.adapter = mSectionsPagerAdapter
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                container.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

    }
}
