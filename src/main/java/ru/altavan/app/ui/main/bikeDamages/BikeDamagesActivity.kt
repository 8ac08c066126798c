/*
 * The damage-report screen builds its presenter from the intent, shows what the presenter pushes
 * (number, address, damage checkboxes, photo strip, button state) and passes clicks back to it. A
 * photo starts in onPhotoAdd and comes back in onActivityResult, where it is rotated, decoded,
 * scaled to the presenter's configured width and base64-encoded before onTakePhoto stores it. The
 * presenter then answers with setupPhoto, which redraws the strip from its own list.
 */
package ru.altavan.app.ui.main.bikeDamages

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.CheckBox
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_bike_damages.*

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.altavan.app.R
import ru.altavan.app.data.api.model.BikeDamageResponse
import ru.altavan.app.data.api.model.ScooterDamageResponse
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.reportProblem.EXTRA_TRANSPORT_NUMBER
import ru.altavan.app.ui.main.reportProblem.EXTRA_VEHICLE_TYPE
import ru.altavan.app.utils.EncodeImageUtil
import ru.altavan.app.utils.FileUtil
import ru.altavan.app.utils.REQUEST_CODE_GALLERY
import ru.altavan.app.utils.makePhoto
import ru.altavan.app.utils.openGallery

/**
 * Vehicle damage report. EXTRA_TRANSPORT_NUMBER names the vehicle; EXTRA_VEHICLE_TYPE (a
 * VehicleModel.Type) may be left out, then the number decides.
 */
class BikeDamagesActivity : BaseActivity(), BikeDamagesView, DamagesPhotoAdapter.InteractionListener {

    @InjectPresenter
    lateinit var presenter: BikeDamagesPresenter

    @ProvidePresenter
    fun providePresenter(): BikeDamagesPresenter {
        // orEmpty turns a missing extra into an empty string, so the presenter never gets a null
        // number.
        val number = intent.getStringExtra(EXTRA_TRANSPORT_NUMBER).orEmpty()
        // as? gives null for a missing extra or one of another type, and both cases fall back to
        // the number.
        val type = intent.getSerializableExtra(EXTRA_VEHICLE_TYPE) as? VehicleModel.Type ?: VehicleModel.Type.fromVehicleNumber(number)
        return BikeDamagesPresenter(AnalyticServiceProvider.instance, ConfigRepositoryProvider.instance, number, type)
    }

    private lateinit var photoAdapter: DamagesPhotoAdapter
    /**
     * Carries the camera's target Uri from onPhotoAdd to onActivityResult; a gallery result
     * replaces it with the picked Uri.
     */
    private var photoFileUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bike_damages)
        ivClose.setOnClickListener { exit() }
        photoAdapter = DamagesPhotoAdapter(mutableListOf(), this)
        rvPhotos.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvPhotos.adapter = photoAdapter
        btnSend.setOnClickListener { presenter.onSendClick(etComment.text.toString()) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled camera or gallery returns another result code, and then nothing is added.
        if (resultCode != Activity.RESULT_OK) return
        // A gallery result brings the picked Uri; a camera result keeps the one makePhoto gave.
        if (requestCode == REQUEST_CODE_GALLERY) data?.data?.let { photoFileUri = it }
        val uri = photoFileUri ?: return
        // The file returned by rotatePhoto is the one decoded; decodeFile gives null for an
        // unreadable image, and the check below drops that case.
        val bitmap = BitmapFactory.decodeFile(FileUtil.rotatePhoto(this, uri).path)
        if (bitmap != null) {
            // The width comes from config, so every photo is scaled to one width; the presenter
            // keeps the Uri for the strip and the base64 text for sending.
            presenter.onTakePhoto(uri, EncodeImageUtil.encodeImageWithSize(bitmap, presenter.getWidthPhoto()))
        }
    }

    override fun setVehicleNumber(vehicleNumber: String) {
        tvVehicleNumber.text = vehicleNumber
    }

    override fun showBikeAddress(bikeAddress: String) {
        tvAddress.text = bikeAddress
    }

    override fun blockDamagesUi(block: Boolean) {
        btnSend.isEnabled = !block
        // A checkbox's tag records whether it was selectable when created, so unblocking enables
        // only those. A type already reported (tag false) stays disabled after a failed send.
        for (i in 0 until llDamages.childCount) llDamages.getChildAt(i).let { it.isEnabled = !block && it.tag != false }
    }

    override fun setupPhoto(damagePhotosUri: MutableList<Uri>) {
        // toMutableList gives the adapter its own copy, so later changes to the presenter's list
        // don't reach it until the next setupPhoto.
        photoAdapter.setupDataSet(damagePhotosUri.toMutableList())
    }

    override fun onPhotoAdded() {
        rvPhotos.scrollToPosition(photoAdapter.itemCount - 1)
    }

    override fun onPhotoRemoved(position: Int) {}

    /**
     * One checkbox a damage type; a type already reported for this vehicle can't be chosen.
     */
    private fun addDamage(name: String, isEnable: Boolean, onChecked: (Boolean) -> Unit) {
        llDamages.addView(CheckBox(this).apply {
            text = name
            isEnabled = isEnable
            tag = isEnable
            setOnCheckedChangeListener { _, isChecked -> onChecked(isChecked) }
        })
    }

    override fun setupBikeDamagesSelector(availableDamages: List<BikeDamageResponse>) {
        // Clearing first means a repeated call replaces the checkboxes instead of adding a second
        // set; entries with no damage type get no checkbox.
        llDamages.removeAllViews()
        availableDamages.forEach { d ->
            d.damageTypesBike?.let { type -> addDamage(getString(type.title), d.isEnable) { presenter.onBikeDamageChecked(type, it) } }
        }
    }

    override fun setupScooterDamagesSelector(availableDamages: List<ScooterDamageResponse>) {
        llDamages.removeAllViews()
        availableDamages.forEach { d ->
            d.damageTypes?.let { type -> addDamage(getString(type.title), d.isEnable) { presenter.onScooterDamageChecked(type, it) } }
        }
    }

    override fun enableSendButton(enable: Boolean) {
        btnSend.isEnabled = enable
    }

    override fun exit() {
        finish()
    }

    override fun setupVehicleType(vehicleType: VehicleModel.Type) {}

    override fun showBikeNumberError() {
        Toast.makeText(this, R.string.enter_bike_number_title, Toast.LENGTH_SHORT).show()
    }

    override fun onPhotoAdd() {
        photoFileUri = makePhoto()
        // No camera app: the photo is picked from the gallery instead.
        if (photoFileUri == null) openGallery()
    }

    /**
     * The adapter's remove request goes to the presenter, which drops the photo from both of its
     * lists and calls setupPhoto.
     */
    override fun onPhotoRemove(pos: Int) {
        presenter.onPhotoRemoved(pos)
    }
}
