/*
 * Drives MapActivity under Robolectric against a local backend on port 8090, whose world of
 * accounts, vehicles, zones and clock the tests read and change directly under backend.lock. Most
 * tests log in through a shared helper and open the map with openMap, which fakes a GPS fix and
 * waits for vehicle markers. They then act on views, dialogs and map objects, and poll with
 * idleUntil until the UI or the backend reaches the expected state. Alerts are found through
 * ShadowDialog and confirmed with their positive button, and panel text is read from the visible
 * children of rentPanels. tearDown destroys the activity before it shuts the backend down.
 */
package ru.altavan.app.ui.main.map

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_map.*
import kotlinx.android.synthetic.main.activity_scooter_rent_help_instruction.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.google.android.gms.maps.CameraUpdateFactory
import ru.altavan.app.R
import ru.altavan.app.data.api.model.LockType
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.ui.main.standAt
import ru.altavan.app.ui.main.startScooterRide
import ru.altavan.app.data.repository.ScooterOrderingRepositoryProvider
import ru.altavan.app.ui.main.insurance.InsuranceInfo
import androidx.fragment.app.DialogFragment
import com.google.android.gms.maps.model.LatLng
import ru.altavan.app.ui.main.bikeDamages.BikeDamagesActivity
import ru.altavan.app.ui.main.insurance.InsuranceCaseActivity
import ru.altavan.app.ui.main.profileInfo.ProfileInfoActivity
import ru.altavan.app.ui.main.reportProblem.EXTRA_TRANSPORT_NUMBER
import ru.altavan.app.ui.main.scooterRentHelpInstruction.ScooterRentHelpInstructionActivity
import ru.altavan.app.ui.main.search.SearchActivity
import ru.altavan.app.ui.main.wallet.card_binding.CardBindingActivity
import ru.altavan.app.ui.main.wallet.card_binding.EXTRA_CARD_ATTACH_AND_UPDATE_DEPOSIT_ACTION
import ru.altavan.app.ui.main.wallet.dialog.AttentionDialog
import ru.altavan.app.ui.rentHelp.RentHelpActivity
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.repository.AuthRepositoryProvider
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.ProfileRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.domain.MainDataInitializerInteractor
import ru.altavan.app.ui.main.importantNews.DialogFragmentImportantNews
import ru.altavan.app.ui.main.idleUntil
import ru.altavan.app.ui.main.logIn
import ru.altavan.app.ui.main.releaseLockControllers
import ru.altavan.app.ui.main.startBikeRide
import ru.altavan.app.ui.main.vehicleTypeFilterDialog.VehicleTypeFilterDialogFragment
import standin.backend.Card
import standin.backend.StandInBackend

/** The map screen against the stand-in backend: the rider stands in the city centre. */
@RunWith(RobolectricTestRunner::class)
class MapActivityTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own backend,
     * which starts from its initial world.
     */
    private val backend = StandInBackend()
    private val phone = "79990001133"
    /**
     * Matches the account by the last ten digits of the phone, so a stored number with an extra
     * leading digit still matches. It is a getter, so each read sees the current accounts. first
     * throws if no account matches, so read it only after logging in.
     */
    private val account get() = backend.world.accounts.values.first { it.phone.endsWith(phone.takeLast(10)) }

    @Before
    fun setUp() {
        // Port 8090 is shared with other test runs on this machine: wait for it a while.
        for (attempt in 1..60) try { backend.start(8090); break } catch (e: java.net.BindException) { if (attempt == 60) throw e; Thread.sleep(500) }
        // The permission is granted before any activity is built, so the map already has it when
        // it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Set by openMap and by the tests that build the activity themselves, so tearDown can take it
     * through its lifecycle. It stays null when no activity was opened.
     */
    private var controller: ActivityController<MapActivity>? = null

    /** The map closes its websockets when it goes to the background, so the backend can stop. */
    @After
    fun tearDown() {
        // Runs pause, stop and destroy in that order. The ?. chain skips all three when no
        // activity was opened.
        controller?.pause()?.stop()?.destroy()
        // Runs the main-looper tasks posted by those lifecycle calls while the backend is still
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        // Called for both scooter ids that the scooter tests order, whether or not this test rode
        // them.
        releaseLockControllers("S.100001", "S.100002")
        backend.shutdown()
        // Clearing the property and fetching again stops the config from reading a file published
        // by an earlier test.
        System.clearProperty("standin.remoteConfig")
        ConfigRepositoryProvider.instance.updateData()
        shadowOf(Looper.getMainLooper()).idle() // the fetch is activated on the main looper
    }

    /** The Remote Config console publishes [json]; the app fetches it as it does on start. */
    private fun publishRemoteConfig(json: String) {
        // Writes the JSON to a temp file that is deleted on JVM exit, and points the
        // standin.remoteConfig property at its path; the updateData call below then reads it.
        // tearDown clears the property again.
        System.setProperty("standin.remoteConfig", java.io.File.createTempFile("remote-config", ".json").apply { writeText(json); deleteOnExit() }.path)
        ConfigRepositoryProvider.instance.updateData()
    }

    /**
     * Builds and sets up the activity, with the given intent if any, keeps its controller,
     * simulates a GPS fix and waits until at least one vehicle marker is on the map. With zoomOut
     * it zooms to level 14 and also waits for a scooter marker. Tests that look for scooters
     * therefore pass zoomOut = true.
     */
    private fun openMap(zoomOut: Boolean = false, intent: Intent? = null): MapActivity {
        val activity = Robolectric.buildActivity(MapActivity::class.java, intent).also { controller = it }.setup().get()
        // Runs the tasks posted during setup before the location is simulated.
        shadowOf(Looper.getMainLooper()).idle()
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 56.4846; longitude = 84.9476 })
        // The ?. on map lets the wait go on while the map is not ready yet, instead of throwing.
        assertTrue(idleUntil { activity.map?.markers?.any { it.tag is Vehicle } == true })
        if (zoomOut) { // the rider zooms out to the district, so scooters further away come into view
            activity.map!!.moveCamera(CameraUpdateFactory.zoomTo(14f))
            assertTrue(idleUntil { activity.map!!.markers.any { (it.tag as? Vehicle)?.model?.type == VehicleModel.Type.Scooter } })
        }
        return activity
    }

    /**
     * Finds the marker whose Vehicle tag has this identifier; first throws if no such marker is on
     * the map.
     */
    private fun MapActivity.vehicleMarker(id: String) = map!!.markers.first { (it.tag as? Vehicle)?.vehicleInfo?.identifier == id }

    /** The latest alert but the loading dialog (a ProgressDialog is an AlertDialog too). */
    private fun latestAlert() = ShadowDialog.getShownDialogs().lastOrNull { it is AlertDialog && it !is android.app.ProgressDialog && it.isShowing }

    /**
     * Waits until a showing alert exists and, when saying is given, until one of its texts
     * contains it. Then it clicks that alert's positive button. The click goes to whatever
     * latestAlert returns at that moment.
     */
    private fun confirmLatestAlert(saying: String? = null) {
        assertTrue(idleUntil { latestAlert()?.let { a -> saying == null || a.window!!.decorView.texts().any { it.contains(saying) } } == true })
        (latestAlert() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Collects the texts of every TextView in the subtree, depth first. Buttons are TextViews, so
     * their labels are included, and views of other kinds add nothing.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * Joins the texts of the visible rent panels with newlines. Every child of rentPanels is cast
     * to TextView, so a child of another kind would throw.
     */
    private fun MapActivity.panelText() = (0 until rentPanels.childCount).map { rentPanels.getChildAt(it) as TextView }
            .filter { it.visibility == View.VISIBLE }.joinToString("\n") { it.text }

    @Test
    fun vehiclesAndZonesAreOnTheMap() {
        logIn(backend, phone)
        // zoomOut brings the district into view, so that more zones are in range.
        val activity = openMap(zoomOut = true)
        // The use zone around the rider, then its end zones, are fetched and drawn as polygons.
        assertTrue(idleUntil { activity.map!!.polygons.size >= 2 })
    }

    @Test
    fun theFilterDialogHidesScooters() {
        logIn(backend, phone)
        val activity = openMap(zoomOut = true)
        // The click adds the filter dialog under the tag vehicle_type_filter, which can be found
        // once the looper has run.
        activity.filterButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("vehicle_type_filter") as VehicleTypeFilterDialogFragment
        dialog.requireView().findViewById<CompoundButton>(R.id.scooterFilterSwitch)!!.isChecked = false
        dialog.requireView().findViewById<View>(R.id.applyButton)!!.performClick()
        // The stored set lists the hidden types, so turning the scooter switch off puts Scooter
        // into it.
        assertTrue(idleUntil { StorageRepositoryImpl.getFilteredVehicleTypes() == setOf(VehicleModel.Type.Scooter) })
        assertTrue(idleUntil { activity.filterButton.isSelected }) // the map presenter got the filter
        // Groups the vehicle markers by model type. The !! below fail if a type has no marker at
        // all, which is why the map is zoomed out.
        fun byType() = activity.map!!.markers.filter { it.tag is Vehicle }.groupBy { (it.tag as Vehicle).model.type }
        assertTrue(idleUntil { byType()[VehicleModel.Type.Scooter]!!.none { it.isVisible } })
        // FreeFloat markers stay visible, so only the unchecked type is hidden.
        assertTrue(byType()[VehicleModel.Type.FreeFloat]!!.all { it.isVisible })
    }

    @Test
    fun theVehicleCardShowsTariffAddressAndWalkingRoute() {
        logIn(backend, phone)
        val activity = openMap()
        activity.map!!.performMarkerClick(activity.vehicleMarker("10000001"))
        // First a placeholder card, then the address (Robolectric's geocoder knows none) and the walking route.
        val loading = activity.getString(R.string.loading_text)
        // Waits until the address text no longer shows the loading placeholder.
        assertTrue(idleUntil { activity.vehicleAddressText.text.toString() != loading })
        assertEquals(View.VISIBLE, activity.selectedVehiclePanel.visibility)
        assertTrue(activity.vehicleNumberText.text.endsWith("10000001"))
        // The route text must contain the distance unit, so the walking route has arrived.
        assertTrue(activity.vehicleRouteText.text.contains(" м"))
        // The tariff must be filled in and must not show the currency sign twice.
        assertTrue(activity.vehicleTariffText.text.isNotBlank() && !activity.vehicleTariffText.text.contains("₽ ₽"))
        // 95 is this vehicle's charge in the backend's world, formatted through the map_charge
        // string.
        assertEquals(activity.getString(R.string.map_charge, 95), activity.vehicleChargeText.text.toString()) // its own charge
    }

    @Test
    fun bookBeepAndCancelABooking() {
        logIn(backend, phone)
        // Adds a card that is valid for a year (86,400,000 ms a day times 365). It is added under
        // backend.lock because the backend serves requests on its own threads.
        synchronized(backend.lock) { account.cards += Card("card-1", "Visa", "TEST", "411111******1111", backend.now() + 86_400_000L * 365, backend.now()) }
        val activity = openMap()
        // the booked panel comes with the websocket's activity frame: both sockets must be open
        assertTrue(idleUntil { backend.openSockets(account.id) >= 2 })
        activity.map!!.performMarkerClick(activity.vehicleMarker("10000001"))
        // Waits until the card's action button is enabled. It books the vehicle here and cancels
        // the booking once the vehicle is booked.
        assertTrue(idleUntil { activity.secondaryActionButton.isEnabled })
        activity.secondaryActionButton.performClick()
        confirmLatestAlert("Забронировать")
        // The booking reaches the backend and its panel counts down.
        assertTrue(idleUntil { backend.world.vehicles["10000001"]!!.rental != null })
        assertTrue(idleUntil { activity.panelText().contains("10000001") && activity.panelText().contains("Бронь: ") })

        // Tapping the first panel selects the booked vehicle, which brings up the beep button.
        activity.rentPanels.getChildAt(0).performClick()
        assertTrue(idleUntil { activity.beepButton.visibility == View.VISIBLE })
        activity.beepButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The same secondary button now cancels, and the alert's text tells the cancel alert apart
        // from the booking alert.
        activity.secondaryActionButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        confirmLatestAlert("Отменить бронирование")
        // First the backend's vehicle loses its rental, then its panel goes away.
        assertTrue(idleUntil { backend.world.vehicles["10000001"]!!.rental == null })
        assertTrue(idleUntil { !activity.panelText().contains("10000001") })
    }

    @Test
    fun theDrawerShowsProfileAndBonusesAndSavesTheEmailForBonuses() {
        // Turns the enter_email_for_bonuses flag on before the map opens, so the map reads it when
        // it starts.
        publishRemoteConfig("""{"enter_email_for_bonuses": true}""")
        logIn(backend, phone)
        val activity = openMap()
        // The phone is matched by its last ten digits first, then compared in full with a leading
        // plus sign.
        assertTrue(idleUntil { activity.profilePhoneText.text.contains(phone.takeLast(10)) && activity.bonusesText.text.startsWith("Бонусы: ") })
        assertTrue(idleUntil { activity.emailForBonusesLayout.visibility == View.VISIBLE })
        assertEquals("+$phone", activity.profilePhoneText.text.toString())
        activity.emailForBonusesEdit.setText("rider@example.com")
        activity.saveEmailButton.performClick()
        assertTrue(idleUntil { activity.emailForBonusesLayout.visibility == View.GONE })
        // The saved email has reached the backend's account.
        assertEquals("rider@example.com", account.email)
    }

    @Test
    fun logOutShowsTheLoginButtonAndDropsTheSession() {
        logIn(backend, phone)
        val activity = openMap()
        assertTrue(idleUntil { activity.logoutButton.visibility == View.VISIBLE })
        assertEquals(View.GONE, activity.emailForBonusesLayout.visibility) // the Remote Config flag is off
        activity.logoutButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirms the logout alert, whatever its text is.
        confirmLatestAlert()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.loginButton.visibility)
        assertEquals(View.GONE, activity.logoutButton.visibility)
        // The stored token is null or empty after the logout.
        assertTrue(StorageRepositoryImpl.getToken().isNullOrEmpty())
        activity.loginButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The login button starts the phone-entry screen, which is checked by its class name.
        assertEquals("ru.altavan.app.ui.login.phone.EnterPhoneActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun importantNewsAndTheFirstLaunchGiftAreShownOnStart() {
        // Logs in step by step rather than through logIn, so the bonuses can be set before the
        // main data is initialised and the profile is cached.
        AuthRepositoryProvider.instance.getSmsCode(phone).blockingGet()
        AuthRepositoryProvider.instance.auth(phone, backend.lastSmsCode(phone)!!).blockingAwait()
        // Sets the bonuses under backend.lock before the profile is fetched, so the cached profile
        // carries 100.
        synchronized(backend.lock) { account.bonuses = 100.0 }
        MainDataInitializerInteractor().initializeMainData().blockingGet()
        ProfileRepositoryProvider.getInstance().getProfile().blockingGet() // cached, as the start screen does
        val activity = openMap()
        // The gift dialog names the bonuses from the cached profile.
        assertTrue(idleUntil {
            // Any showing alert that has a text containing 100 passes.
            ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().any { it.isShowing && it.window!!.decorView.texts().any { t -> t.contains("100") } }
        })
        // The important-news dialog fragment is added as well.
        assertTrue(idleUntil { activity.supportFragmentManager.fragments.any { it is DialogFragmentImportantNews } })
    }

    @Test
    fun aLiveRideFollowsTheWebsocketFrames() {
        logIn(backend, phone)
        // The ride starts before the map opens, so the map has to pick it up as the ride is
        // running when it starts.
        startBikeRide("10000001", MapCoordinates(56.485, 84.948))
        val activity = openMap()
        // Activity status ORDERED -> the ride panel.
        assertTrue(idleUntil { activity.panelText().contains("10000001") && activity.panelText().contains("в поездке") })
        // Zone check: once the end zones are loaded, the ride is found inside one.
        assertTrue(idleUntil { activity.panelText().contains("В зоне завершения: ") && activity.panelText().contains("₽") })
        // The zone line must not show the currency sign twice.
        assertFalse(activity.panelText().contains("₽ ₽"))
        // Tapping the ride offers the finish there too.
        activity.rentPanels.getChildAt(0).performClick()
        // Reads the hint of the finish_hint fragment. It gives null until the fragment and its
        // view exist.
        val hint = { activity.supportFragmentManager.findFragmentByTag("finish_hint")?.view?.findViewById<TextView>(R.id.zoneFinishConditionHintText)?.text }
        assertTrue(idleUntil { !hint().isNullOrEmpty() })
        // A ride inside an end zone must not get the hint for rides outside the end zones.
        assertNotEquals(activity.getString(R.string.finish_rent_zone_condition_outside_of_end_zones), hint().toString())
        backend.moveVehicle("10000001", 56.4945, 84.9470) // into another end zone
        // Waits for an untagged marker at exactly the new coordinates, so the move has reached the
        // map before the zone name is checked.
        assertTrue(idleUntil { activity.map!!.markers.any { it.tag == null && it.position.latitude == 56.4945 && it.position.longitude == 84.9470 } })
        assertTrue(idleUntil { activity.panelText().contains("В зоне завершения: Набережная") })
    }

    @Test
    fun aRidesUpdatesReachItsOwnPanelAfterAnEarlierRideEnds() {
        logIn(backend, phone)
        synchronized(backend.lock) { account.deposit = 500.0; account.depositPackageId = "dep-standard" } // two rides at once
        val activity = openMap()
        startScooterRide("S.100001", MapCoordinates(56.484, 84.95))
        startBikeRide("10000001", MapCoordinates(56.485, 84.948))
        assertTrue(idleUntil { activity.panelText().contains("S.100001") && activity.panelText().contains("10000001") })
        // Finishes the scooter ride through the repository, from outside the map's own controls.
        ScooterOrderingRepositoryProvider.getInstance().finishOrder("S.100001", MapCoordinates(56.484, 84.95), emptyList()).blockingAwait()
        assertTrue(idleUntil { !activity.panelText().contains("S.100001") })
        // The bike's price, sent as the time goes on, goes to the bike's panel, not to the freed one.
        val before = activity.panelText()
        // Moves the backend's clock 600 forward, so that a new price is sent for the bike's ride.
        backend.advanceTime(600)
        assertTrue(idleUntil { activity.panelText() != before })
        // Exactly one panel may stay visible, and it must name the bike. A price written into the
        // freed panel would make this list differ.
        val visible = (0 until activity.rentPanels.childCount).map { activity.rentPanels.getChildAt(it) as TextView }.filter { it.visibility == View.VISIBLE }
        assertEquals(listOf(true), visible.map { it.text.contains("10000001") })
    }

    @Test
    fun aJustOpenedLockStartsTheRideWithAnInspection() {
        logIn(backend, phone)
        val activity = openMap()
        assertTrue(idleUntil { backend.openSockets(account.id) >= 2 })
        // Opens the lock of bike 10000002 through the repository, with the map already listening
        // on both sockets.
        OrderingRepositoryProvider.instance.openBikeLock("10000002", MapCoordinates(56.483, 84.945)).blockingGet()
        // Opening, then opened: the lock-opened line, and 2 s later the ride instruction.
        assertTrue(idleUntil { activity.panelText().contains("Замок открыт") })
        // Advances the main looper by 2 s, the delay before the instruction screen is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The lock-opening instruction for this lock; the inspection starts once it is closed.
        val help = shadowOf(activity).nextStartedActivityForResult.intent
        // The instruction screen receives the lock type, which is Electro for this bike.
        assertEquals(LockType.Electro, help.getSerializableExtra(ScooterRentHelpInstructionActivity.LOCK_TYPE))
        // Builds the instruction screen from the captured intent, presses OK there and hands its
        // result code back to the map.
        val helpScreen = Robolectric.buildActivity(ScooterRentHelpInstructionActivity::class.java, help).setup().get()
        assertEquals(activity.getString(R.string.describe_unlock_text), helpScreen.instructionStepTextView.text.toString())
        helpScreen.findViewById<View>(R.id.okButton)!!.performClick()
        shadowOf(activity).receiveResult(help, shadowOf(helpScreen).resultCode, null)
        // The free first minute is the inspection: its countdown and the rider's choices.
        assertTrue(idleUntil { activity.panelText().contains("Осмотр: осталось") })
        // Confirms the inspection alert that names this bike.
        confirmLatestAlert("Осмотрите 10000002")
        // A bike's accept ends the inspection; the scooter dialogs are for scooters.
        assertTrue(idleUntil { !activity.panelText().contains("Осмотр") })
        // No scooter instruction fragment was added for a bike.
        assertNull(activity.supportFragmentManager.findFragmentByTag("scooter_electro_instruction"))
    }

    @Test
    fun aScootersInstructionAndInspectionFollowItsLock() {
        // Resetting the count makes the start-of-ride instruction count as not yet shown.
        StorageRepositoryImpl.putScooterInstructionViewsCount(0) // as on a fresh install
        logIn(backend, phone)
        synchronized(backend.lock) { account.deposit = 500.0; account.depositPackageId = "dep-standard" } // two rides at once
        val activity = openMap()
        assertTrue(idleUntil { backend.openSockets(account.id) >= 2 })
        // S.100001 has a four-digit lock code and S.100002 has none. With an empty code neither
        // the code instruction nor the lock_code dialog appears.
        for ((id, code) in listOf("S.100001" to "2580", "S.100002" to "")) {
            ScooterOrderingRepositoryProvider.getInstance().order(id, MapCoordinates(56.485, 84.948), false, false).blockingAwait()
            var help: Intent? = null
            // Advances the looper one second at a time until an activity is started for a result.
            // The lambda stores its intent in help.
            assertTrue(idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); help = shadowOf(activity).nextStartedActivityForResult?.intent; help != null })
            val helpScreen = Robolectric.buildActivity(ScooterRentHelpInstructionActivity::class.java, help).setup().get()
            // The four digit views, joined, give the lock code, or an empty string for a lock
            // without one.
            assertEquals(code, helpScreen.run { listOf(lockCodeDigit1, lockCodeDigit2, lockCodeDigit3, lockCodeDigit4) }.joinToString("") { it.text })
            // Hands RESULT_OK back to the map, as if the rider had closed the instruction.
            shadowOf(activity).receiveResult(help, Activity.RESULT_OK, null)
            shadowOf(Looper.getMainLooper()).idle()
            // The start-of-ride instruction is shown to a rider once.
            val instruction = activity.supportFragmentManager.findFragmentByTag("scooter_code_instruction") as DialogFragment?
            assertEquals(code.isNotEmpty(), instruction != null)
            instruction?.dismiss()
            // The inspection alert names the scooter that was just ordered.
            confirmLatestAlert("Осмотрите $id")
            assertTrue(idleUntil { !activity.panelText().contains("Осмотр") })
            val lockCode = activity.supportFragmentManager.findFragmentByTag("lock_code") as DialogFragment?
            assertEquals(code, lockCode?.requireArguments()?.getString("extra_lock_code") ?: "")
            lockCode?.dismiss()
        }
    }

    @Test
    fun networkLostAndBackAndGpsSwitchedOnReachTheMap() {
        StorageRepositoryImpl.putNeedUpdateNotificationToken(true) // as on a fresh install; the storage outlives a test's app
        logIn(backend, phone)
        val activity = openMap()
        // Waits until the push token is stored on the account.
        assertTrue(idleUntil { account.pushToken != null }) // the push token went to Fcm/token
        val app = RuntimeEnvironment.getApplication()
        val network = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gives the active network Wi-Fi capabilities before the connectivity broadcasts below are
        // sent.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        // Sets the default network active or inactive, sends the connectivity broadcast, drains
        // the looper and returns what the presenter now holds. The three calls below check on, off
        // and on again.
        val connectivityChanged = { online: Boolean ->
            shadowOf(network).setDefaultNetworkActive(online)
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            shadowOf(Looper.getMainLooper()).idle()
            activity.presenter.hasNetworkConnection
        }
        assertTrue(connectivityChanged(true))
        assertFalse(connectivityChanged(false))
        assertTrue(connectivityChanged(true))

        val location = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Removes the listeners registered so far, so the checks below only see listeners added
        // after a provider change.
        shadowOf(location).getLocationUpdateListeners().toList().forEach { location.removeUpdates(it) }
        // Turns the GPS provider on or off, broadcasts the change and reports whether any GPS
        // listener is registered afterwards.
        val gpsSwitched = { on: Boolean ->
            shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
            app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty()
        }
        // With GPS off, the map registers no GPS listener; once GPS is on again, it registers one.
        assertFalse(gpsSwitched(false))
        assertTrue(gpsSwitched(true))
    }

    @Test
    fun aGuestSeesTheMapAroundTheirFixWithNoError() {
        standAt(56.4846, 84.9476) // the phone knew its position before the app started
        // Built without logging in. openMap is not used because the position was set before the
        // start.
        val activity = Robolectric.buildActivity(MapActivity::class.java, Intent().putExtra("is_auth", true)).also { controller = it }.setup().get()
        // The camera centres on exactly the position that was known beforehand.
        assertTrue(idleUntil { activity.map?.cameraPosition?.target?.latitude == 56.4846 })
        assertEquals(View.VISIBLE, activity.loginButton.visibility)
        assertEquals(listOf(View.GONE, View.GONE), listOf(activity.emailForBonusesLayout.visibility, activity.logoutButton.visibility))
        // assertFalse passes only when idleUntil gives up without any alert showing.
        assertFalse(idleUntil { latestAlert() != null })
    }

    @Test
    fun aLinkedVehicleOpensItsOwnCard() {
        logIn(backend, phone)
        // The scanned-number extra makes the map select that vehicle when it opens.
        val activity = openMap(zoomOut = true, intent = Intent().putExtra("extra_vehicle_number_scanned", "10000002"))
        assertTrue(idleUntil { activity.selectedVehiclePanel.visibility == View.VISIBLE })
        assertTrue(activity.vehicleNumberText.text.endsWith("10000002"))
    }

    @Test
    fun parkingsSwitchOnAndOffAgain() {
        logIn(backend, phone)
        val activity = openMap()
        // Three clicks turn the parkings on, off and on again. While parkings are on, the vehicle
        // marker is hidden.
        for (on in listOf(true, false, true)) {
            activity.parkingButton.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(on, activity.parkingButton.isSelected)
            assertEquals(!on, activity.vehicleMarker("10000001").isVisible)
        }
    }

    @Test
    fun aRideEndedInItsFreeMinuteOffersADamageReportForItsVehicle() {
        logIn(backend, phone)
        startScooterRide("S.100001", MapCoordinates(56.484, 84.95))
        val activity = openMap()
        assertTrue(idleUntil { activity.panelText().contains("S.100001") })
        ScooterOrderingRepositoryProvider.getInstance().finishOrder("S.100001", MapCoordinates(56.484, 84.95), emptyList()).blockingAwait()
        // Waits for a dialog that holds the damage-report button.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.bike_damages_request) != null })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bike_damages_request)!!.performClick()
        // Reads the started activities in order until the damage screen's. If none is left, the
        // sequence ends at null and first throws.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.component!!.className == BikeDamagesActivity::class.java.name }
        // The damage screen receives the number of the finished scooter.
        assertEquals("S.100001", started.getStringExtra(EXTRA_TRANSPORT_NUMBER))
    }

    @Test
    fun anInsuredRideOffersItsInsuranceCase() {
        logIn(backend, phone)
        startBikeRide("10000001", MapCoordinates(56.485, 84.948), withInsurance = true)
        val activity = openMap()
        assertTrue(idleUntil { activity.insuranceButton.visibility == View.VISIBLE })
        activity.insuranceButton.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(InsuranceCaseActivity::class.java.name, started.component!!.className)
        // The policy passed on lists only the insured bike.
        assertEquals(listOf("10000001"), started.getParcelableExtra<InsuranceInfo>("extra_insurance_policy")!!.listVehicle)
    }

    @Test
    fun nearestParkingOfTheLowBatteryDialogShowsAZone() {
        logIn(backend, phone)
        startScooterRide("S.100002", MapCoordinates(56.487, 84.943))
        val activity = openMap()
        assertTrue(idleUntil { backend.openSockets(account.id) >= 2 })
        backend.advanceTime(7500) // the scooter's charge (64 %) falls below its model's low mark: a payment holiday starts
        // Waits until the low_battery fragment has its view.
        assertTrue(idleUntil { activity.supportFragmentManager.findFragmentByTag("low_battery")?.view != null })
        (activity.supportFragmentManager.findFragmentByTag("low_battery") as DialogFragment).requireView()
            .findViewById<View>(R.id.nearestParkingButton)!!.performClick()
        // The nearest-parking button brings up the zone panel with some text in it.
        assertTrue(idleUntil { activity.zoneInfoPanel.visibility == View.VISIBLE && activity.zoneInfoText.text.isNotBlank() })
    }

    @Test
    fun theSearchedPlacesRouteIsDrawn() {
        logIn(backend, phone)
        val activity = openMap()
        activity.searchButton.performClick()
        // Captures the intent that was started for a result. Its latitude extra must be the
        // simulated fix, and it is read with a 0.0 default.
        val search = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        assertEquals(56.4846, search.getDoubleExtra("latitude", 0.0), 1e-9)
        // The route points are stored before the result comes back, and the drawn polyline must
        // end at the last of them.
        StorageRepositoryImpl.putSearchPoints(listOf(MapCoordinates(56.4846, 84.9476), MapCoordinates(56.49, 84.95)))
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, search)
        assertTrue(idleUntil { activity.map!!.polylines.any { it.points.last() == LatLng(56.49, 84.95) } })
    }

    @Test
    fun theDrawerOpensRentHelpAndTheProfilesLogoutLogsOut() {
        logIn(backend, phone)
        val activity = openMap()
        assertTrue(idleUntil { activity.navViewAdapter.itemCount > 0 })
        fun open(item: Int): Intent {
            // each row as the drawer's list binds it (only a few fit on the test screen at once)
            val rows = (0 until activity.navViewAdapter.itemCount).map {
                // Creates a new holder for each position with view type 0 and binds it, so every
                // row's view exists even though it is off screen.
                activity.navViewAdapter.createViewHolder(activity.navRecycler, 0).also { h -> activity.navViewAdapter.bindViewHolder(h, it) }.itemView
            }
            // first throws if no row shows the item's text.
            val row = rows.first { it.texts().contains(activity.getString(item)) }
            row.performClick()
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(RentHelpActivity::class.java.name, open(R.string.map_menu_rent_help).component!!.className)
        val profile = open(R.string.map_menu_profile)
        assertEquals(ProfileInfoActivity::class.java.name, profile.component!!.className)
        // The profile screen's result with exit set to true logs the map out.
        shadowOf(activity).receiveResult(profile, Activity.RESULT_OK, Intent().putExtra("exit", true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.loginButton.visibility)
        assertTrue(StorageRepositoryImpl.getToken().isNullOrEmpty())
        // the drawer is a guest's again
        assertEquals(0, activity.navViewAdapter.itemCount)
        // Both texts must be empty, so their concatenation must be the empty string.
        assertEquals("", activity.profileStatsText.text.toString() + activity.registrationStateText.text)
    }

    @Test
    fun theDrawersRegistrationStateIsFreshOnReturn() {
        logIn(backend, phone)
        val activity = openMap()
        assertTrue(idleUntil { activity.navViewAdapter.itemCount > 0 })
        // Changes the account's status under backend.lock while the map is open.
        synchronized(backend.lock) { account.status = "InProcess" } // the documents were sent meanwhile
        // Pause and resume must be enough for the map to show the new registration state.
        controller!!.pause().resume()
        assertTrue(idleUntil { activity.registrationStateText.text == activity.getString(R.string.map_registration_in_process) })
    }

    @Test
    fun aBookingRefusedForTheDepositLeadsToCardBindingAndTheDeposit() {
        logIn(backend, phone)
        synchronized(backend.lock) {
            account.cards += Card("card-1", "Visa", "TEST", "411111******1111", backend.now() + 86_400_000L * 365, backend.now())
            // With the card present and the use-center zone's deposit type set to ForAll, the
            // booking ends in the deposit dialog instead.
            backend.world.zones.first { it.id == "use-center" }.depositType = "ForAll"
        }
        val activity = openMap()
        activity.map!!.performMarkerClick(activity.vehicleMarker("10000001"))
        assertTrue(idleUntil { activity.secondaryActionButton.isEnabled })
        activity.secondaryActionButton.performClick()
        confirmLatestAlert("Забронировать")
        // Looks the dialog up by the class name of AttentionDialog's companion object, which is
        // the tag it is shown under.
        assertTrue(idleUntil { activity.supportFragmentManager.findFragmentByTag(AttentionDialog.Companion.javaClass.name) != null })
        (activity.supportFragmentManager.findFragmentByTag(AttentionDialog.Companion.javaClass.name) as DialogFragment)
            .dialog!!.findViewById<View>(R.id.textViewAttention)!!.performClick()
        // The attention text starts card binding with the flag set to attach a card and update the
        // deposit.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CardBindingActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra(EXTRA_CARD_ATTACH_AND_UPDATE_DEPOSIT_ACTION, false))
        assertFalse(activity.isFinishing) // the map stays beneath the wallet
    }

    @Test
    fun everyControlOfTheTopRowCanBeBroughtOnTheScreen() {
        // Opens the map without logging in. Only the layout of the top row matters here.
        val activity = Robolectric.buildActivity(MapActivity::class.java, Intent().putExtra("is_auth", true)).also { controller = it }.setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val width = activity.resources.displayMetrics.widthPixels
        for (b in activity.run { listOf(menuButton, filterButton, parkingButton, locationButton, refreshButton, searchButton) }) {
            // Asks the parents to bring each control fully into view at once. The check then needs
            // the whole width visible and the right edge within the screen width.
            b.requestRectangleOnScreen(Rect(0, 0, b.width, b.height), true)
            val seen = Rect()
            assertTrue(b.getGlobalVisibleRect(seen) && seen.width() == b.width && seen.right <= width)
        }
    }
}
