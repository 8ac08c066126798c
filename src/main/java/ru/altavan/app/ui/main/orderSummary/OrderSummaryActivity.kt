/*
 * Shows the summary of a finished ride: time, distance, calories, the vehicle number, the cost
 * breakdown, start and end times, the route on a map and an optional insurance PDF. The map is
 * requested asynchronously in onCreate. Only when it arrives is `map` assigned and
 * presenter.onAttach called, so the drawing and camera methods the presenter calls need that ready
 * map. Every way of leaving the screen (the toolbar arrow, the close button and system back) goes
 * to presenter.onBackPressed. The screen then ends through closeScreen, or through the rate
 * dialog's onAppRated callback, which always calls finish.
 */
package ru.altavan.app.ui.main.orderSummary

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.redmadrobot.inputmask.helper.Mask
import com.redmadrobot.inputmask.model.CaretString

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.altavan.app.R
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.Order
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.toDp
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.rateApp.RateAppDialog
import ru.altavan.app.utils.NumberFormatter

class OrderSummaryActivity : BaseActivity(), OnMapReadyCallback, OrderSummaryView, RateAppDialog.RateAppListener {

    @InjectPresenter
    lateinit var presenter: OrderSummaryPresenter

    /**
     * Moxy calls this to build the presenter, passing the shared analytics service instance.
     */
    @ProvidePresenter
    fun providePresenter() = OrderSummaryPresenter(AnalyticServiceProvider.instance)

    /**
     * Assigned only in onMapReady; any map call made before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var map: GoogleMap
    private var orderRoutePolyline: Polyline? = null
    /**
     * Kept so drawStartLocation can remove the previous marker, leaving at most one start marker
     * on the map.
     */
    private var startLocationMarker: Marker? = null
    private var endLocationMarker: Marker? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The layout must hold a SupportMapFragment under mapView; otherwise this cast throws.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
        mapFragment.getMapAsync(this)

        findViewById<Button>(R.id.closeButton)!!.setOnClickListener {
            presenter.onBackPressed()
        }
    }


    /**
     * The home-up arrow is handled by the presenter like back; other items fall through to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            presenter.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * A null order is ignored and leaves every view as the layout defines it.
     */
    override fun showSummary(order: Order?) {
        order?.let {
            // Elapsed seconds become H:MM:SS or MM:SS, for example 3725 gives "1:02:05".
            findViewById<TextView>(R.id.rideSummaryTextTime)!!.text = DateUtils.formatElapsedTime(it.statistics.elapsedSeconds.toLong())
            // Distance is divided by 1000 before formatting, so 12500 becomes 12.5; the pattern
            // allows at most two decimals.
            findViewById<TextView>(R.id.rideSummaryTextMileage)!!.text = NumberFormatter.format("###,###.##", it.statistics.distance / 1000.0)

            findViewById<TextView>(R.id.rideSummaryTextCalories)!!.text = NumberFormatter.format("###,###", it.statistics.kcal)

            // The vehicle type comes from the identifier. Only the FreeFloat and Scooter branches
            // fill in the number frame.
            when (VehicleModel.Type.fromVehicleNumber(order.vehicleIdentifier)) {
                VehicleModel.Type.FreeFloat -> {
                    // Digits are grouped four and four, so "12345678" is shown as "1234-5678",
                    // with a bike icon.
                    findViewById<View>(R.id.vehicleNumberFrame)!!.findViewById<TextView>(R.id.textViewVehicleNumber)!!.text = Mask("[0000]-[0000]").apply(CaretString(order.vehicleIdentifier, order.vehicleIdentifier.length), false).formattedText.string
                    findViewById<View>(R.id.vehicleNumberFrame)!!.findViewById<ImageView>(R.id.imageViewVehicleFrameFirst)!!.setImageResource(R.drawable.ic_bike_small)
                }
                VehicleModel.Type.Scooter -> {
                    // The mask keeps at most six digits, and a scooter icon is shown.
                    findViewById<View>(R.id.vehicleNumberFrame)!!.findViewById<TextView>(R.id.textViewVehicleNumber)!!.text = Mask("[000000]").apply(CaretString(order.vehicleIdentifier, order.vehicleIdentifier.length), false).formattedText.string
                    findViewById<View>(R.id.vehicleNumberFrame)!!.findViewById<ImageView>(R.id.imageViewVehicleFrameFirst)!!.setImageResource(R.drawable.ic_scooter_small)
                }
            }
            findViewById<TextView>(R.id.totalCostTextView)!!.text = it.summaryWithdrawn.getValueFormatted()
            findViewById<TextView>(R.id.toPayWithBonusesCostTextView)!!.text = it.bonusWithdrawnMoney.getValueFormatted()
            findViewById<TextView>(R.id.toPayWithCardCostTextView)!!.text = it.personalWithdrawnMoney.getValueFormatted()
            // The sign of the enrolled amount chooses the row: negative is shown as a fine in red,
            // positive as bonuses in green. At zero the label and value keep their layout
            // defaults.
            if (it.bonusEnrolledMoney.value < 0.0) {
                findViewById<TextView>(R.id.parkingBonusesLabel)!!.text = getString(R.string.fine_label)
                findViewById<TextView>(R.id.parkingBonusesCostTextView)!!.text = it.bonusEnrolledMoney.getValueFormatted()
                findViewById<TextView>(R.id.parkingBonusesCostTextView)!!.setTextColor(ContextCompat.getColor(this, R.color.red))
            } else if (it.bonusEnrolledMoney.value > 0.0) {
                findViewById<TextView>(R.id.parkingBonusesLabel)!!.text = getString(R.string.bonuses_label)
                findViewById<TextView>(R.id.parkingBonusesCostTextView)!!.text = it.bonusEnrolledMoney.getValueFormatted()
                findViewById<TextView>(R.id.parkingBonusesCostTextView)!!.setTextColor(ContextCompat.getColor(this, R.color.green))
            }

            // getTimeFormat follows the device's 12/24-hour setting. The time is formatted in the
            // device's default time zone.
            findViewById<TextView>(R.id.startTimeTextView)!!.text = getString(R.string.at_time, DateFormat.getTimeFormat(this)
                    .format(order.startDateTimeUtc))
            findViewById<TextView>(R.id.endTimeTextView)!!.text = getString(R.string.at_time, DateFormat.getTimeFormat(this)
                    .format(order.endDateTimeUtc))
            // The subtitle is the end date: the full weekday name, then day.month.year, in the
            // default locale.
            findViewById<TextView>(R.id.toolbarSubtitleTextView)!!.text = SimpleDateFormat("EEEE dd.MM.yyyy", Locale.getDefault()).format(order.endDateTimeUtc)

            // Each call replaces the listener. It swaps between the detailed cost view and the
            // ride info and flips the arrow icon.
            findViewById<ImageView>(R.id.expandButton)!!.setOnClickListener {
                if (findViewById<Group>(R.id.orderDetailsGroup)!!.visibility == View.VISIBLE) {
                    findViewById<ImageView>(R.id.expandButton)!!.setImageResource(R.drawable.ic_arrow_down)
                    findViewById<Group>(R.id.orderDetailsGroup)!!.visibility = View.GONE
                    findViewById<Group>(R.id.rideInfoGroup)!!.visibility = View.VISIBLE
                    findViewById<Group>(R.id.orderDetailsGroup)!!.visibility = View.GONE
                    findViewById<Group>(R.id.parkingBonusesGroup)!!.visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.expandButton)!!.setImageResource(R.drawable.ic_arrow_up)
                    findViewById<Group>(R.id.orderDetailsGroup)!!.visibility = View.VISIBLE
                    findViewById<Group>(R.id.rideInfoGroup)!!.visibility = View.GONE
                    // The parking bonus row appears only when the enrolled amount is not exactly
                    // zero.
                    findViewById<Group>(R.id.parkingBonusesGroup)!!.visibility = if (order.bonusEnrolledMoney.value == 0.0)
                        View.GONE else View.VISIBLE
                }
            }

            // A null withInsurance counts as false. The button also needs an insurance object to
            // be present.
            findViewById<ImageView>(R.id.insurance_pdf_button)!!.visibility =
                    if (order.withInsurance == true && order.insurance != null) View.VISIBLE
                    else View.GONE
            findViewById<ImageView>(R.id.insurance_pdf_button)!!.setOnClickListener {
                // The presenter gets the cache directory to store the PDF in, together with the
                // order id.
                presenter.getInsurancePdf(cacheDir, order.id)
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // The map is stored before the presenter attaches, so callbacks triggered by onAttach can
        // draw on it.
        map = googleMap
        map.uiSettings.apply {
            isMyLocationButtonEnabled = false
        }
        presenter.onAttach()
    }

    /**
     * A null track draws nothing. Each call adds another polyline, 4 dp wide converted to pixels.
     */
    override fun showOrderRoute(track: List<MapCoordinates>?) {
        if (track != null) {
            orderRoutePolyline = map.addPolyline(PolylineOptions()
                    .addAll(track.map { LatLng(it.latitude, it.longitude) })
                    .color(ContextCompat.getColor(this, R.color.track_path_color))
                    .width(4.toDp().toFloat())
            )
        }
    }

    override fun openPdf(pdf: File) {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this, "${applicationContext.packageName}.provider", pdf)
        } else {
            Uri.fromFile(pdf)
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/pdf")
        // The read grant lets the chosen viewer open the content URI. NO_HISTORY keeps the viewer
        // out of this task's back stack.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

        val chooserIntent = Intent.createChooser(intent, getString(R.string.insurance_open_pdf))

        // If no app can open the chooser intent, a toast is shown instead of crashing on
        // startActivity.
        if (chooserIntent.resolveActivity(this.packageManager) != null) {
            startActivity(chooserIntent)
        } else {
            Toast.makeText(this, getString(R.string.insurance_no_pdf_reader), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * LatLngBounds.Builder.build throws IllegalStateException when no point was included, so an
     * empty list fails here.
     */
    override fun focusArea(coordinates: List<MapCoordinates>) {
        val boundsBuilder = LatLngBounds.Builder()

        coordinates.forEach {
            boundsBuilder.include(LatLng(it.latitude, it.longitude))
        }

        val bounds = boundsBuilder.build()
        val view = supportFragmentManager.findFragmentById(R.id.mapView)!!.view

        if (view != null) {
            val width = view.measuredWidth
            val height = view.measuredHeight
            // The explicit size lets the camera fit the bounds even before map layout completes.
            // Padding is 12% of the width, for example 120 px on a 1000 px view.
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                    bounds, width, height, (width * .12).toInt()
            )

            map.animateCamera(cameraUpdate)
        }
    }

    /**
     * Centers on one point at a fixed zoom of 15 instead of fitting bounds.
     */
    override fun focusPoint(coordinates: MapCoordinates) {
        map.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder()
                                .target(LatLng(coordinates.latitude, coordinates.longitude))
                                .zoom(15.0f)
                                .build()
                )
        )
    }

    override fun drawStartLocation(coordinates: MapCoordinates) {
        // Removing the old marker first means repeated calls move the marker instead of stacking
        // new ones.
        startLocationMarker?.remove()
        startLocationMarker = map.addMarker(MarkerOptions()
                .apply {
                    // An anchor of 0.5, 0.5 centers the icon on the coordinate instead of standing
                    // on its bottom edge.
                    position(LatLng(coordinates.latitude, coordinates.longitude))
                            .title(getString(R.string.start_map))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.finish_marker))
                            .anchor(0.5f, 0.5f)
                }
        )
    }

    override fun drawEndLocation(coordinates: MapCoordinates) {
        // As with the start marker, the previous end marker is removed before a new one is added.
        endLocationMarker?.remove()
        endLocationMarker = map.addMarker(MarkerOptions()
                .apply {
                    position(LatLng(coordinates.latitude, coordinates.longitude))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.start_marker))
                            .title(getString(R.string.finish_map))
                            .anchor(0.5f, 0.5f)
                }
        )
    }

    override fun showStartPlaceName(address: String) {
        findViewById<TextView>(R.id.startAddressTextView)!!.text = address
    }

    override fun showFinishPlaceName(address: String) {
        findViewById<TextView>(R.id.endAddressTextView)!!.text = address
    }

    /**
     * super is not called, so system back does not finish the activity. The presenter decides
     * through closeScreen or the rate dialog.
     */
    override fun onBackPressed() {
        presenter.onBackPressed()
    }

    override fun closeScreen() {
        finish()
    }

    override fun showRateAppDialog() {
        // The class's simple name is used as the fragment tag.
        RateAppDialog().show(supportFragmentManager, RateAppDialog::class.java.simpleName)
    }

    /**
     * The screen finishes whether or not the user rated; the thank-you toast appears only when
     * done is true.
     */
    override fun onAppRated(done: Boolean) {
        if (done) {
            Toast.makeText(this, R.string.thanks, Toast.LENGTH_SHORT).show()
        }
        finish()
    }
}
