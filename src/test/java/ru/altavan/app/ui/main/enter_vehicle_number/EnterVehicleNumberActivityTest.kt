/*
 * Exercises the vehicle-number screen end to end against a backend on port 8090 after logging in.
 * Each test opens the screen with a vehicle type and a typed number, presses unlock, and then
 * checks one of two outcomes. Either the screen finishes and the rent appears in the server's
 * activity list, or an error, a dialog or a follow-up screen appears. The Bluetooth tests build a
 * simulated lock from the key the backend holds for that vehicle, place the phone near it, let it
 * advertise, and wait until it reports open.
 */
package ru.altavan.app.ui.main.enter_vehicle_number

import android.content.ComponentName
import android.content.Intent
import com.google.android.gms.common.GooglePlayServicesUtilLight
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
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
import ru.altavan.app.R
import ru.altavan.app.bluetoothServices.TomskBLEService
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.repository.AuthRepositoryProvider
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.domain.MainDataInitializerInteractor
import ru.altavan.app.ui.depositUpgrade.DepositUpgradeDialog
import ru.altavan.app.ui.main.insurance.RideInsuranceActivity
import ru.altavan.app.ui.main.idleUntil
import ru.altavan.app.ui.main.phoneWithBluetoothAt
import ru.altavan.app.ui.main.releaseLockControllers
import standin.backend.StandInBackend
import android.content.DialogInterface
import android.widget.Button
import android.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.ui.main.wallet.MyWalletActivity
import ru.altavan.app.ui.main.wallet.bindCard
import ru.altavan.app.ui.main.wallet.pay
import standin.devices.NinebotLockStandIn
import standin.devices.OfoLockStandIn
import standin.devices.TomskLockStandIn
import java.time.Duration

/** Entering a vehicle number, its tariff and insurance, and starting the rent against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class EnterVehicleNumberActivityTest {

    /**
     * Each test gets its own backend, started in setUp and shut down in tearDown.
     */
    private val backend = StandInBackend()
    /**
     * The login account for this class. aDebtAsksToPayItInTheWallet also finds the account by this
     * phone to give it a negative balance.
     */
    private val phone = "79990005501"

    @Before
    fun setUp() {
        backend.start(8090)
        val app = RuntimeEnvironment.getApplication()
        // No Play services here: Fused location is left without a service instead of failing the manifest check.
        GooglePlayServicesUtilLight.enableUsingApkIndependentContext()
        // The Tomsk BLE service is created here and registered for bindService on its
        // ComponentName. Any bind to TomskBLEService then receives this instance's binder.
        val tomsk = Robolectric.buildService(TomskBLEService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TomskBLEService::class.java), tomsk.onBind(Intent()))
        // Logs in with the SMS code the backend recorded for the phone, then loads the main data
        // that the screen reads.
        AuthRepositoryProvider.instance.getSmsCode(phone).blockingGet()
        AuthRepositoryProvider.instance.auth(phone, backend.lastSmsCode(phone)!!).blockingAwait()
        MainDataInitializerInteractor().initializeMainData().blockingGet()
    }

    @After
    fun tearDown() {
        // The repositories keep lock controllers for the whole process. The Ofo and Ninebot
        // controllers for the two Bluetooth-only vehicles are therefore dropped before the next
        // test brings its own Bluetooth.
        releaseLockControllers("10000004", "S.100003")
        backend.shutdown()
    }

    /**
     * Builds the screen for the given VehicleModel.Type through setup, then types the number. Each
     * test waits for the lookup or error this triggers itself.
     */
    private fun open(type: VehicleModel.Type, number: String): EnterVehicleNumberActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), EnterVehicleNumberActivity::class.java)
            .putExtra(EXTRA_VEHICLE_TYPE, type)
        val activity = Robolectric.buildActivity(EnterVehicleNumberActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.editTextBikeNumber)!!.setText(number)
        return activity
    }

    private fun EnterVehicleNumberActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun enterABikeNumberSeeTariffAndInsuranceAndStartTheRent() {
        val activity = open(VehicleModel.Type.FreeFloat, "10000001")
        // The rate field starts empty and fills only once the tariff arrives, so this wait guards
        // the reads that follow. Activation and insurance prices are compared by their digits
        // only, so surrounding text or currency signs do not matter.
        assertTrue(idleUntil { activity.text(R.id.tvRate).isNotEmpty() })
        assertTrue(activity.text(R.id.tvRate).startsWith("4"))
        assertEquals("20", activity.text(R.id.tvRate_activation).filter { it.isDigit() })
        assertEquals("9", activity.text(R.id.tvRate_insurance).filter { it.isDigit() })
        // Insurance: off, then "?" opens the insurance screen, whose "activate" turns it back on.
        val insurance = activity.findViewById<SwitchCompat>(R.id.switch_insurance)!!
        insurance.isChecked = false
        activity.findViewById<View>(R.id.img_btn_insurance_help)!!.performClick()
        // The help button starts RideInsuranceActivity for a result. The test runs that screen
        // itself and feeds its result code and intent back, as Android would on return.
        val request = shadowOf(activity).nextStartedActivityForResult
        val ride = Robolectric.buildActivity(RideInsuranceActivity::class.java, request.intent).setup().get()
        ride.findViewById<View>(R.id.activateInsurance)!!.performClick()
        shadowOf(activity).receiveResult(request.intent, shadowOf(ride).resultCode, shadowOf(ride).resultIntent)
        assertTrue(insurance.isChecked)
        activity.findViewById<View>(R.id.buttonUnlock)!!.performClick()
        // Finishing alone does not prove a rent, so the server's activity list is also checked for
        // the bike.
        assertTrue(idleUntil { activity.isFinishing })
        assertTrue(OrderingRepositoryProvider.instance.getActivities().blockingGet().activities
            .any { it.vehicleIdentifier == "10000001" })
    }

    @Test
    fun aWrongOrBusyNumberIsReportedOnTheScreen() {
        // A number with no vehicle behind it shows the error view without unlock being pressed.
        var activity = open(VehicleModel.Type.Scooter, "999999")
        assertTrue(idleUntil { activity.findViewById<View>(R.id.apiErrorInfoView)!!.visibility == View.VISIBLE })
        assertTrue(activity.text(R.id.apiErrorInfoView).isNotEmpty())
        // S.100004 is too low on battery: the server refuses the rent, and the reason stays on screen.
        activity = open(VehicleModel.Type.Scooter, "100004")
        activity.findViewById<View>(R.id.buttonUnlock)!!.performClick()
        assertTrue(idleUntil { activity.text(R.id.apiErrorInfoView).contains("S.100004") })
        // The screen must stay open so the reason remains visible.
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun aSecondRentAsksForADepositUpgradeAndGoesOnOncePaid() {
        // Funds the wallet, binds a card and opens a bike ride directly through the repository, so
        // the scooter rent that follows is a second one running at the same time.
        pay(backend)
        bindCard()
        OrderingRepositoryProvider.instance.openBikeLock("10000001", MapCoordinates(56.485, 84.948)).blockingGet()
        val activity = open(VehicleModel.Type.Scooter, "100001")
        activity.findViewById<View>(R.id.buttonUnlock)!!.performClick()
        var upgrade: DepositUpgradeDialog? = null
        // Looks up the upgrade dialog among the fragment manager's fragments on each idle round
        // and keeps it in upgrade for the steps below.
        assertTrue(idleUntil { upgrade = activity.supportFragmentManager.fragments.filterIsInstance<DepositUpgradeDialog>().firstOrNull(); upgrade != null })
        // The pay button lives in the dialog's custom view and is picked by its text matching
        // R.string.payment. single fails if there is no such button or more than one.
        val payButton = (upgrade!!.dialog as AlertDialog).findViewById<View>(android.R.id.custom)!!.touchables
            .filterIsInstance<Button>().single { it.text == activity.getString(R.string.payment) }
        payButton.performClick()
        // Once payment succeeds the dialog removes itself. The profile must then carry a deposit
        // package, and unlock must be enabled again for the retry.
        assertTrue(idleUntil { !upgrade!!.isAdded })
        assertTrue(PaymentRepositoryProvider.instance.getProfile().blockingGet().depositPackageId != null)
        assertTrue(activity.findViewById<View>(R.id.buttonUnlock)!!.isEnabled)
        activity.findViewById<View>(R.id.buttonUnlock)!!.performClick()
        assertTrue(idleUntil { activity.isFinishing })
    }

    @Test
    fun aDebtAsksToPayItInTheWallet() {
        // A bonus balance of -50 is the debt that makes the server refuse both rents below.
        backend.world.accounts.values.single { it.phone == phone }.bonuses = -50.0
        // Bikes and scooters answer the server's refusal in separate branches.
        for ((type, number) in listOf(VehicleModel.Type.FreeFloat to "10000002", VehicleModel.Type.Scooter to "100001")) {
            val activity = open(type, number)
            activity.findViewById<View>(R.id.buttonUnlock)!!.performClick()
            val debt = activity.getString(R.string.debt_dialog_message)
            // Waits for a showing AlertDialog whose message contains the debt text. Its positive
            // button is then pressed, and an idle lets the click run before the started screen is
            // checked.
            assertTrue(idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && shadowOf(it).message?.contains(debt) == true } == true })
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(MyWalletActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    /**
     * True when the server's activity list holds a rent on id. The Bluetooth tests use it to show
     * that the ride was registered as well as the lock opened.
     */
    private fun rented(id: String) = OrderingRepositoryProvider.instance.getActivities().blockingGet().activities.any { it.vehicleIdentifier == id }

    @Test
    fun aBluetoothOnlyBikeIsUnlockedThroughItsOfoLock() {
        val bike = backend.world.vehicles.getValue("10000004")
        // The simulated lock takes the bike's MAC and the key the backend holds for that bike.
        // phoneWithBluetoothAt grants the scan permissions and places the phone near the bike
        // before the lock advertises.
        val lock = OfoLockStandIn(bike.mac, backend.locks.ofoKey(bike))
        phoneWithBluetoothAt(MapCoordinates(56.486, 84.952))
        lock.advertise()
        val activity = open(VehicleModel.Type.FreeFloat, "10000004")
        activity.findViewById<View>(R.id.buttonUnlock)!!.performClick()
        // The screen can finish before the lock has opened, so open is awaited separately.
        assertTrue(idleUntil { activity.isFinishing })
        assertTrue(idleUntil { lock.open })
        assertTrue(rented("10000004"))
    }

    @Test
    fun aBluetoothOnlyBikeIsUnlockedThroughItsTomskLock() {
        val bike = backend.world.vehicles.getValue("10000005")
        // This lock holds no fixed key; it asks the backend for the driver hash of whatever value
        // it is given.
        val lock = TomskLockStandIn("10000005", bike.mac) { backend.locks.driverHash(bike, it) }
        phoneWithBluetoothAt(MapCoordinates(56.4875, 84.9505))
        lock.advertise()
        val activity = open(VehicleModel.Type.FreeFloat, "10000005")
        activity.findViewById<View>(R.id.buttonUnlock)!!.performClick()
        // The scan hears the lock at its advertising interval; the open command follows the hash 1.5 s later.
        assertTrue(idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); activity.isFinishing })
        assertTrue(idleUntil { lock.open })
        assertTrue(rented("10000005"))
    }

    @Test
    fun aBluetoothOnlyScooterIsUnlockedThroughItsNinebotController() {
        val scooter = backend.world.vehicles.getValue("S.100003")
        // The same 0x3A07 goes to both the lock and the token derivation, so the token matches
        // what the lock expects.
        val lock = NinebotLockStandIn("S.100003", scooter.mac, 0x3A07, backend.locks.ninebotToken(scooter, 0x3A07))
        phoneWithBluetoothAt(MapCoordinates(56.495, 84.95))
        lock.advertise()
        val activity = open(VehicleModel.Type.Scooter, "100003")
        activity.findViewById<View>(R.id.buttonUnlock)!!.performClick()
        assertTrue(idleUntil { activity.isFinishing })
        assertTrue(idleUntil { !lock.locked && lock.lampOn }) // the stand-in reads a write just after acknowledging it
        assertTrue(rented("S.100003"))
    }
}
