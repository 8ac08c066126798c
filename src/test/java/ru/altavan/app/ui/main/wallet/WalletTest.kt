/*
 * Exercises the wallet screens under Robolectric against a backend on port 8090, logged in by
 * phone and SMS code in setUp. Most tests first call pay and bindCard from the card fixture, so
 * charges succeed and a card exists. They then load start-up data, open MyWalletActivity and act
 * on its pager pages, bonus packets, debt button and card selector dialog. Results are checked on
 * the backend through the payments repository. Every wait goes through waitFor, which advances the
 * main looper and real time together, so background work and posted UI updates can both complete.
 */
package ru.altavan.app.ui.main.wallet

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_card_binding.*
import kotlinx.android.synthetic.main.activity_my_wallet.*
import kotlinx.android.synthetic.main.activity_promo_code.*
import kotlinx.android.synthetic.main.card_data_view.view.*
import java.net.BindException
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.altavan.app.R
import ru.altavan.app.data.repository.AuthRepositoryProvider
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.domain.MainDataInitializerInteractor
import ru.altavan.app.ui.main.wallet.card_binding.CardBindingActivity
import ru.altavan.app.ui.main.wallet.dialog.AttentionDialog
import ru.altavan.app.ui.main.wallet.dialog.SelectorCardDialog
import ru.altavan.app.ui.main.wallet.dialog.SuccessfulPurchaseDialog
import ru.altavan.app.ui.main.wallet.fragment.card.CardFragment
import ru.altavan.app.ui.main.wallet.promo_code.PromoCodeActivity
import ru.altavan.app.ui.main.wallet.d3s.D3sActivity
import standin.backend.ChargeRequest
import standin.backend.PaymentGateway
import standin.backend.StandInBackend

/** The wallet screens against the stand-in backend, whose card payments decline unless set to pay. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {

    /**
     * Assigned only when the start succeeds; if every retry fails, setUp throws before login, and
     * tearDown's access to this field then fails as well.
     */
    private lateinit var backend: StandInBackend
    /**
     * The account's phone; the debt tests use it to find this account among the backend's
     * accounts.
     */
    private val phone = "79990002233"
    /**
     * Re-reads the repository singleton on each access rather than storing it with the test
     * instance.
     */
    private val payments get() = PaymentRepositoryProvider.instance

    @Before
    fun setUp() {
        // Other test runs on this machine may hold the port for a while.
        var tries = 0
        // Retries only on BindException; any other start failure propagates at once.
        while (true) try {
            backend = StandInBackend().start(8090); break
        } catch (e: BindException) {
            // Up to 240 retries with 500 ms sleeps, so the port is awaited for about two minutes;
            // the 241st failure is rethrown.
            if (++tries > 240) throw e
            Thread.sleep(500)
        }
        AuthRepositoryProvider.instance.getSmsCode(phone).blockingGet()
        // The code is taken from the backend's record of the SMS it sent, so login completes
        // without any screen.
        AuthRepositoryProvider.instance.auth(phone, backend.lastSmsCode(phone)!!).blockingAwait()
    }

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun walletShowsTheBalanceWithoutZeroKopecksAndNoDebt() {
        // Loaded before the wallet opens, as the app loads it at start-up, so the screen has the
        // data it expects.
        startUpData()
        val wallet = Robolectric.buildActivity(MyWalletActivity::class.java).setup().get()
        // "100 ₽" with no fraction is the expected format; any other text keeps waitFor polling
        // until it times out.
        waitFor { wallet.textViewBalanceAmount.text.toString() == "100 ₽" }
        assertEquals(View.GONE, wallet.layoutDept.visibility)
    }

    @Test
    fun deletingACardRemovesItsRow() {
        // Payments must be allowed before binding, since bindCard's 3-D Secure step goes through
        // the payment gateway.
        pay(backend); bindCard()
        val wallet = Robolectric.buildActivity(MyWalletActivity::class.java).setup().get()
        // Page 1 of the pager is the cards page; its list exists only after the page is selected.
        wallet.container.currentItem = 1
        val list = wallet.findViewById<RecyclerView>(R.id.bindginCardsList)!!
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { list.adapter!!.itemCount == 0 }
        // Confirms on the backend that the card is gone, not only that the row left the list.
        assertEquals(0, payments.getCards().blockingGet().entries.size)
    }

    /** The start-up data the splash and the map load: Remote Config, the deposit packages for the card page, the stored cards. */
    private fun startUpData() = MainDataInitializerInteractor().run { initializeProfileData().blockingGet(); initializeMainData().blockingGet() }

    /**
     * Returns null once the selector dialog is dismissed, which payOnTheCardPage relies on to
     * detect that a payment finished.
     */
    private fun selector(wallet: MyWalletActivity) =
        wallet.supportFragmentManager.fragments.filterIsInstance<SelectorCardDialog>().firstOrNull()

    /** The pay button of the first card page of the card selector the wallet opened. */
    private fun payButton(wallet: MyWalletActivity): Button {
        // The selector's card pages are child fragments created after the dialog shows, so this
        // waits until at least one has a view before reaching into it.
        waitFor { selector(wallet)?.childFragmentManager?.fragments?.any { it is CardFragment && it.view != null } == true }
        val page = selector(wallet)!!.childFragmentManager.fragments.filterIsInstance<CardFragment>().first()
        return page.requireView().findViewById<Button>(R.id.buttonDoPayment)!!
    }

    /** Pays with the first card of the card selector the wallet opened. */
    private fun payOnTheCardPage(wallet: MyWalletActivity) {
        payButton(wallet).performClick()
        // The selector closing is the signal that the pay button's work is done; the success or
        // failure is checked by the caller.
        waitFor { selector(wallet) == null }
    }

    @Test
    fun buyingABonusPacketAddsItsBonuses() {
        pay(backend); bindCard(); startUpData()
        val wallet = Robolectric.buildActivity(MyWalletActivity::class.java).setup().get()
        val list = wallet.findViewById<RecyclerView>(R.id.bonusesPacketsList)!!
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        // Clicking the first bonus packet opens the card selector to pay for it.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        payOnTheCardPage(wallet)
        waitFor { wallet.supportFragmentManager.fragments.any { it is SuccessfulPurchaseDialog } }
        // The balance is read from the backend, so the packet's bonuses must have been credited
        // there.
        assertEquals(400.0, payments.getProfile().blockingGet().bonuses.value, 0.001)
    }

    @Test
    fun aPaymentDeclinedWhileTheWalletIsAwayLeavesThePayButtonUsable() {
        pay(backend); bindCard(); startUpData()
        var asked = false
        // Replaces the gateway after binding, so the bound card exists but the packet charge is
        // declined; asked records that the charge actually reached the gateway.
        backend.paymentGateway = object : PaymentGateway { override fun charge(request: ChargeRequest) = false.also { asked = true } }
        // The controller is kept so the activity can be paused, stopped and brought back later.
        val controller = Robolectric.buildActivity(MyWalletActivity::class.java).setup()
        val wallet = controller.get()
        val list = wallet.findViewById<RecyclerView>(R.id.bonusesPacketsList)!!
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The button is captured before the click, so the same view is checked after the activity
        // comes back.
        val button = payButton(wallet)
        button.performClick()
        controller.pause().stop() // the rider leaves before the bank answers
        // Waits until the gateway has been asked, so the decline happens while the activity is
        // stopped.
        waitFor { asked }
        // About 400 ms of looper time and 500 ms of real time pass with the activity stopped,
        // giving the decline's response time to arrive before restart.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(25) }
        controller.restart().resume()
        // The button must become enabled again after the activity returns, even though the decline
        // arrived while it was stopped.
        waitFor { button.isEnabled }
    }

    @Test
    fun toppingUpTheDepositChargesTheCheckedPackage() {
        pay(backend); bindCard(); startUpData()
        // With this extra set to true, the wallet opens straight into paying for the deposit, so
        // no packet row is clicked here.
        val intent = Intent(RuntimeEnvironment.getApplication(), MyWalletActivity::class.java).putExtra(EXTRA_UPDATE_DEPOSIT_ACTION, true)
        val wallet = Robolectric.buildActivity(MyWalletActivity::class.java, intent).setup().get()
        payOnTheCardPage(wallet)
        waitFor { wallet.supportFragmentManager.fragments.any { it is SuccessfulPurchaseDialog } }
        val profile = payments.getProfile().blockingGet()
        // The checked package is expected to be "dep-family" with a deposit of 1500, as read from
        // the backend profile after the charge.
        assertEquals("dep-family", profile.depositPackageId)
        assertEquals(1500.0, profile.deposit.value, 0.001)
    }

    @Test
    fun payingTheDebtClearsIt() {
        pay(backend); bindCard(); startUpData()
        // single() throws unless exactly one account has this phone; a negative bonus balance is
        // what the wallet shows as debt.
        backend.world.accounts.values.single { it.phone == phone }.bonuses = -150.0
        val wallet = Robolectric.buildActivity(MyWalletActivity::class.java).setup().get()
        // Minus sign and no fraction: a debt of 150 shows as "-150 ₽", and only then is the debt
        // layout expected.
        waitFor { wallet.textViewBalanceAmount.text.toString() == "-150 ₽" }
        assertEquals(View.VISIBLE, wallet.layoutDept.visibility)
        wallet.buttonDept.performClick()
        payOnTheCardPage(wallet)
        waitFor { wallet.supportFragmentManager.fragments.any { it is SuccessfulPurchaseDialog } }
        // Paying the debt brings the backend balance from -150 back to exactly 0.
        assertEquals(0.0, payments.getProfile().blockingGet().bonuses.value, 0.001)
    }

    @Test
    fun aDebtWithoutACardAsksToBindOne() {
        // Neither pay nor bindCard runs here, so the account has a debt and no card.
        backend.world.accounts.values.single { it.phone == phone }.bonuses = -150.0
        startUpData()
        val wallet = Robolectric.buildActivity(MyWalletActivity::class.java).setup().get()
        waitFor { wallet.textViewBalanceAmount.text.toString() == "-150 ₽" }
        wallet.buttonDept.performClick()
        waitFor { wallet.supportFragmentManager.findFragmentByTag(AttentionDialog.TAG) != null }
        // Without a card, the attention dialog is shown instead of the card selector.
        assertEquals(null, selector(wallet))
    }

    @Test
    fun transactionsListAndOpenAReceipt() {
        pay(backend); bindCard()
        val wallet = Robolectric.buildActivity(MyWalletActivity::class.java).setup().get()
        // Page 2 of the pager is the transactions page.
        wallet.container.currentItem = 2
        val list = wallet.findViewById<RecyclerView>(R.id.transactionsList)!!
        // Waiting for the holder at position 1 means both rows are laid out before the count is
        // checked.
        waitFor { list.findViewHolderForAdapterPosition(1) != null }
        assertEquals(2, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { shadowOf(wallet).peekNextStartedActivity() != null }
        val chooser = shadowOf(wallet).nextStartedActivity
        // The receipt is opened through a chooser, so the ACTION_VIEW intent is unwrapped from
        // EXTRA_INTENT.
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The URL is passed as the failure message, so a mismatch shows the actual link.
        assertTrue(view.data.toString(), view.data.toString().startsWith("http://localhost:8090/receipts/"))
        // Recycled for the welcome bonus row, the receipt row's view opens no receipt.
        val row = list.findViewHolderForAdapterPosition(0)!!
        // The adapter's holder type is generic, so it is cast to call bindViewHolder, which binds
        // item 1's data into position 0's holder.
        @Suppress("UNCHECKED_CAST") (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(row, 1)
        row.itemView.performClick()
        // Runs anything the click posted, so an activity it started would be recorded before the
        // null check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(wallet).nextStartedActivity)
    }

    @Test
    fun aPromoCodeAddsBonusesAndAWrongOneIsRefused() {
        val promo = Robolectric.buildActivity(PromoCodeActivity::class.java).setup().get()
        // "NOPE" is not a valid code, so the screen must show a dialog and stay open.
        promo.promoCodeField.setText("NOPE")
        promo.buttonActivate.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(!promo.isFinishing)
        promo.promoCodeField.setText("standin100")
        promo.buttonActivate.performClick()
        waitFor { promo.isFinishing }
        // A valid code finishes the screen with RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(promo).resultCode)
        // The bonuses are checked on the backend after the valid code.
        assertEquals(200.0, payments.getProfile().blockingGet().bonuses.value, 0.001)
    }

    /** Card entry → Cloudpayments/card → D3sActivity on the bank page → post3ds; the result goes back. */
    private fun bindThroughScreens(): CardBindingActivity {
        // Goes through the real card form, so the screen's own validation and request run rather
        // than bindCard's direct repository call.
        val binding = Robolectric.buildActivity(CardBindingActivity::class.java).setup().get()
        with(binding.cardDataView) {
            // A complete 16-digit number with a future expiry, so the form passes its checks and
            // sends the card.
            editTextCardNumber.setText("5555 4444 3333 1111")
            editTextExpireDate.setText("12/30")
            editTextCvc.setText("123")
            editTextCardHolder.setText("IVAN PETROV")
            btnNext.performClick()
        }
        // Polls until the binding screen starts the 3-D Secure screen, whose intent carries the
        // bank page details.
        waitFor { shadowOf(binding).peekNextStartedActivity() != null }
        val d3sIntent = shadowOf(binding).nextStartedActivity
        // D3sActivity is built by hand from the recorded intent, because Robolectric only records
        // started activities.
        val d3s = Robolectric.buildActivity(D3sActivity::class.java, d3sIntent).setup().get()
        // The bank page is answered over HTTP by bankPage, in place of the user filling the page
        // in the screen's browser view.
        val (md, paRes) = bankPage(d3sIntent.getStringExtra("acsUrl")!!, d3sIntent.getStringExtra("md")!!, d3sIntent.getStringExtra("paReq")!!)
        // The bank's answer is handed to the screen directly, as its page would on completion.
        d3s.onAuthorizationCompleted(md, paRes)
        waitFor { d3s.isFinishing }
        // The two activities are built separately, so D3sActivity's result is passed back to the
        // binding screen by hand with receiveResult.
        shadowOf(binding).receiveResult(d3sIntent, shadowOf(d3s).resultCode, shadowOf(d3s).resultIntent)
        // Lets the binding screen handle that result before the caller checks its outcome.
        shadowOf(Looper.getMainLooper()).idle()
        return binding
    }

    @Test
    fun bindingACardIsDeclinedByDefault() {
        val binding = bindThroughScreens()
        // With the gateway left at its default, the binding ends in a dialog whose message must
        // contain "отклонён".
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains("отклонён"))
        // A declined binding leaves the card screen open and stores no card on the backend.
        assertTrue(!binding.isFinishing)
        assertEquals(0, payments.getCards().blockingGet().entries.size)
    }

    @Test
    fun bindingACardThatIsPaidListsIt() {
        pay(backend)
        startUpData() // the wallet is opened from the map, which has stored the cards
        // The wallet is created and paused, as it would be behind the card screen opened from it.
        val wallet = Robolectric.buildActivity(MyWalletActivity::class.java).setup().pause()
        val binding = bindThroughScreens()
        waitFor { binding.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(binding).resultCode)
        // Back in the wallet, its cards page lists the new card.
        wallet.resume().get().container.currentItem = 1
        waitFor { wallet.get().findViewById<RecyclerView>(R.id.bindginCardsList)!!.adapter!!.itemCount == 1 }
        val card = payments.getCards().blockingGet().entries.single()
        // The number entered starts with 5555, and the backend reports it as a MasterCard ending
        // in 1111.
        assertEquals("MasterCard", card.cardType)
        assertTrue(card.cardNumber.endsWith("1111"))
    }

    @Test
    fun cardEntryChecksNumberAndExpiryBeforeSending() {
        val binding = Robolectric.buildActivity(CardBindingActivity::class.java).setup().get()
        with(binding.cardDataView) {
            // A 12-digit number is too short, so the next button must set an error on the number
            // field instead of sending.
            editTextCardNumber.setText("5555 4444 3333")
            editTextExpireDate.setText("12/30")
            editTextCvc.setText("123")
            btnNext.performClick()
            assertEquals(binding.getString(R.string.enter_card_number), editTextCardNumber.error)
            editTextCardNumber.setText("5555 4444 3333 1111")
            // An expiry with no year gives the expiry error once the number is fixed, so each
            // check is met on its own.
            editTextExpireDate.setText("12/")
            btnNext.performClick()
            assertEquals(binding.getString(R.string.enter_exp), editTextExpireDate.error)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // After idling, no activity has been started, so neither bad entry reached the 3-D Secure
        // step.
        assertEquals(null, shadowOf(binding).nextStartedActivity)
    }

    /**
     * Gives up after 200 rounds; each round advances the main looper by 20 ms and sleeps 25 ms, so
     * about 5 s of real time and 4 s of looper time pass before the AssertionError.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The condition is checked after idling, so work posted to the main thread in this
            // round is visible to it.
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }
}
