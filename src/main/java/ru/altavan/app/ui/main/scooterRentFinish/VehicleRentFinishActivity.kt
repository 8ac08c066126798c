/*
 * Runs the screen that walks the user through ending a vehicle rental, with the presenter deciding
 * which step comes next. onCreate reads vehicle and lock details from the launching intent, stores
 * lockType, lockCode and needLock in fields, and hands everything to the presenter. The presenter
 * then calls back through setStep, takeLockPhoto, takeGeneralPhoto, the error dialogs and
 * closeScreen. Photo steps check the camera permission and then the storage permission. If either
 * is missing they show a permission screen; otherwise they launch VehiclePhotoCaptureActivity, and
 * onActivityResult returns the decoded and encoded photo to the presenter. Button clicks and
 * permission results are also sent back to the presenter.
 */
package ru.altavan.app.ui.main.scooterRentFinish

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView

import kotlinx.android.synthetic.main.activity_scooter_rent_finish.*

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivityForResult

import ru.altavan.app.R
import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.LockDriver
import ru.altavan.app.data.api.model.LockType
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.repository.ScooterOrderingRepositoryProvider
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.utils.EncodeImageUtil
import ru.altavan.app.utils.PERMISSIONS_REQUEST_CODE_CAMERA
import ru.altavan.app.utils.PERMISSIONS_REQUEST_CODE_READ_STORAGE
import ru.altavan.app.utils.PERMISSIONS_REQUEST_CODE_STORAGE
import ru.altavan.app.utils.PermissionUtils
import ru.altavan.app.utils.TraceIdUtil
import ru.altavan.app.utils.gone
import ru.altavan.app.utils.show

class VehicleRentFinishActivity : BaseActivity(), VehicleRentFinishView {

    /**
     * Moxy fills this through the presenter binder before it is used in onCreate, with the
     * instance built by providePresenter.
     */
    @InjectPresenter
    lateinit var mPresenter: VehicleRentFinishPresenter

    /**
     * Builds the presenter from the four repository and service singletons; Moxy calls this
     * through the binder's providePresenter instead of creating the presenter itself.
     */
    @ProvidePresenter
    fun providePresenter(): VehicleRentFinishPresenter {
        return VehicleRentFinishPresenter(
            ScooterOrderingRepositoryProvider.getInstance(),
            OrderingRepositoryProvider.instance,
            LocationRepositoryProvider.instance,
            AnalyticServiceProvider.instance
        )
    }

    /**
     * Stays NA until onCreate reads the extra. setStep uses it to choose the closing video,
     * whether the lock-code rows appear and which checklist rows animate.
     */
    private var lockType: LockType = LockType.NA
    /**
     * May be null when the extra is absent; there is no fallback, unlike lockType.
     */
    private var lockCode: String? = ""
    /**
     * Only forwarded to the presenter in onAttach; this class does not read it otherwise.
     */
    private var lockDriver: LockDriver? = null
    /**
     * Chooses the instruction text and image in ScooterGeneralPhoto, and the page key sent to the
     * capture screen for scooter general photos.
     */
    var needLock = true

    private var extActivityStatus: ActivityStatus = ActivityStatus.NA

    /**
     * Stays empty when no stored zone id matches the id in the intent.
     */
    private var firstUseZone: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scooter_rent_finish)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Each view the switcher creates is a full-size, center-cropped ImageView on an opaque
        // black background, so letterboxed instruction images show black bars.
        instructionView.setFactory {
            val imageView = ImageView(this)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            imageView.setBackgroundColor(0xff000000.toInt())
            imageView
        }

        val nextButton = findViewById<Button>(R.id.nextButton)
        nextButton!!.setOnClickListener {
            mPresenter.onNextButtonClick()
        }

        // Sends clicks to the same presenter action as nextButton, not to a separate reset
        // handler.
        val lockCodeResetButton = findViewById<Button>(R.id.lockCodeResetButton)
        lockCodeResetButton!!.setOnClickListener {
            mPresenter.onNextButtonClick()
        }

        // Sends clicks to the presenter's rent-finishing action.
        val okButton = findViewById<Button>(R.id.okButton)
        okButton!!.setOnClickListener {
            mPresenter.onFinishRentClick()
        }

        // The vehicle number and lock type have fallbacks (bikes may have no lock type). The type,
        // need-lock flag, activity status and first-zone extras are cast to non-null types, so the
        // caller must always supply them.
        val vehicleNumber = intent.extras?.getString(EXTRA_VEHICLE_NUMBER, "") ?: ""
        val vehicleType = (intent.extras?.getSerializable(EXTRA_VEHICLE_TYPE) as VehicleModel.Type)
        lockType = (intent.extras?.getSerializable(EXTRA_VEHICLE_LOCK_TYPE) as LockType?) ?: LockType.NA
        lockCode = (intent.extras?.getSerializable(EXTRA_VEHICLE_LOCK_CODE) as String?)
        needLock = (intent.extras?.getSerializable(EXTRA_VEHICLE_NEED_LOCK) as Boolean)
        lockDriver = (intent.extras?.getSerializable(EXTRA_VEHICLE_DRIVER_TYPE) as LockDriver?)

        extActivityStatus = (intent.extras?.getSerializable(EXTRA_ACTIVITY_STATUS) as ActivityStatus)

        // Reads the used-zone list saved by the splash storage (Hawk) so the zone id from the
        // intent can be turned into a name.
        val zones = StorageSplashRepositoryHawkImpl.getUsesZones()
        val firstUseZoneId = (intent.extras?.getSerializable(EXTRA_FIRST_ZONE_USE) as String)

        // Resolve the display name of the first used zone by its id
        for (zone in zones) {
            // The last matching zone wins; with no match, firstUseZone stays "".
            if (zone.id == firstUseZoneId) {
                firstUseZone = zone.name
            }
        }

        // Must run after all fields above are set, because the presenter may call setStep at once
        // and setStep reads lockType, lockCode and needLock.
        mPresenter.onAttach(vehicleNumber, vehicleType, lockType, needLock, extActivityStatus, lockDriver, firstUseZone)

        // This first listener requests only the write permission. takeLockPhoto and
        // takeGeneralPhoto later replace it with one that also requests read access.
        btnAllowStorage.setOnClickListener {
            PermissionUtils.requestPermission(this, WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_CODE_STORAGE)
        }
    }

    /**
     * Resumes the instruction video suspended in onPause, so playback survives leaving and
     * returning to the screen.
     */
    override fun onResume() {
        super.onResume()
        instructionVideo.resume()
    }

    override fun onPause() {
        instructionVideo.suspend()
        super.onPause()
    }

    /**
     * Every accepted result carries the photo's URI string under "vehicle_photo_key". The photo is
     * decoded through the ContentResolver, its stream is closed by use, it is encoded with
     * EncodeImageUtil, and both the URI and the encoded form go to the presenter. Cancelled
     * results and unknown codes fall through to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == REQUEST_CODE_SCOOTER_LOCK && resultCode == RESULT_OK -> {
                // data and the extra are force-unwrapped, so a RESULT_OK from the capture screen
                // must always include the key.
                val photoFileUri = data!!.getStringExtra("vehicle_photo_key")!!
                val vehiclePhotoStream = contentResolver.openInputStream(Uri.parse(photoFileUri))
                val vehiclePhoto = vehiclePhotoStream.use { BitmapFactory.decodeStream(it) }
                val vehiclePhotoEncoded = EncodeImageUtil.encodeImage(vehiclePhoto)
                mPresenter.onVehicleLockPhotoTaken(photoFileUri, vehiclePhotoEncoded)
            }
            // Scooter general photos go to onVehicleGeneralPhotoTaken.
            requestCode == REQUEST_CODE_SCOOTER_GENERAL && resultCode == RESULT_OK -> {
                val photoFileUri = data!!.getStringExtra("vehicle_photo_key")!!
                val vehiclePhotoStream = contentResolver.openInputStream(Uri.parse(photoFileUri))
                val vehiclePhoto = vehiclePhotoStream.use { BitmapFactory.decodeStream(it) }
                val vehiclePhotoEncoded = EncodeImageUtil.encodeImage(vehiclePhoto)
                mPresenter.onVehicleGeneralPhotoTaken(photoFileUri, vehiclePhotoEncoded)
            }
            // Bike photos use their own request code but go to the same presenter method as
            // scooter general photos.
            requestCode == REQUEST_CODE_BIKE_GENERAL && resultCode == RESULT_OK -> {
                val photoFileUri = data!!.getStringExtra("vehicle_photo_key")!!
                val vehiclePhotoStream = contentResolver.openInputStream(Uri.parse(photoFileUri))
                val vehiclePhoto = vehiclePhotoStream.use { BitmapFactory.decodeStream(it) }
                val vehiclePhotoEncoded = EncodeImageUtil.encodeImage(vehiclePhoto)
                mPresenter.onVehicleGeneralPhotoTaken(photoFileUri, vehiclePhotoEncoded)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Camera and write-storage results both re-run the next-button action whether or not
     * grantResults shows a grant. The read-storage code falls to super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_CODE_CAMERA -> {
                mPresenter.onNextButtonClick()
            }
            PERMISSIONS_REQUEST_CODE_STORAGE -> {
                mPresenter.onNextButtonClick()
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    companion object {

        /**
         * These codes tell apart the results of the capture screen launches in takeLockPhoto and
         * takeGeneralPhoto.
         */
        const val REQUEST_CODE_SCOOTER_LOCK = 0
        const val REQUEST_CODE_SCOOTER_GENERAL = 1
        const val REQUEST_CODE_BIKE_GENERAL = 2

        /**
         * Intent keys the launching screen must fill; onCreate reads each one with
         * getSerializable.
         */
        const val EXTRA_VEHICLE_NUMBER = "extra_vehicle_number"
        const val EXTRA_VEHICLE_TYPE = "extra_vehicle_type"
        const val EXTRA_VEHICLE_LOCK_TYPE = "extra_vehicle_lock_type"
        const val EXTRA_VEHICLE_LOCK_CODE = "extra_vehicle_lock_code"
        const val EXTRA_VEHICLE_NEED_LOCK = "extra_vehicle_need_lock"
        const val EXTRA_VEHICLE_DRIVER_TYPE = "extra_vehicle_driver_type"
        const val EXTRA_ACTIVITY_STATUS = "extra_activity_status"
        const val EXTRA_FIRST_ZONE_USE = "extra_first_zone_use"

    }

    /**
     * The toolbar up arrow takes the same path as the system back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item!!.itemId) {
            android.R.id.home -> {
                mPresenter.onBackButtonClick()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * super is not called, so the screen stays open until the presenter decides, for example by
     * calling closeScreen.
     */
    override fun onBackPressed() {
        mPresenter.onBackButtonClick()
    }

    /**
     * Each step shows its own container and hides the others. The finishing container switches
     * between a looping video and a still instruction image.
     */
    override fun setStep(step: VehicleRentFinishView.Step) {
        when (step) {
            VehicleRentFinishView.Step.ScooterLocking -> {
                finishingStepsContainer.visibility = VISIBLE
                instructionView.visibility = GONE
                instructionVideo.visibility = VISIBLE

                // Electro locks get the electric-lock clip; every other lock type, NA included,
                // gets the mechanical clip.
                when (lockType) {
                    LockType.Electro -> instructionVideo.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.bike_electrolock_closing))
                    else -> instructionVideo.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.bike_mechlock_close))
                }

                // Loop the instruction video
                instructionVideo.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                    override fun onCompletion(mediaPlayer: MediaPlayer?) {
                        instructionVideo.start()
                    }
                })
                instructionVideo.start()

                when (lockType) {
                    LockType.Electro -> {
                        lockCodeResetStepContainer.visibility = GONE
                    }
                    else -> {
                        // A non-empty code must have at least four characters, because indexes 0
                        // to 3 are read directly. Only the first four are shown, so "12345"
                        // displays 1, 2, 3, 4.
                        lockCode?.let {
                            if (it.isNotEmpty()) {
                                lockCodeDigit1.text = it[0].toString()
                                lockCodeDigit2.text = it[1].toString()
                                lockCodeDigit3.text = it[2].toString()
                                lockCodeDigit4.text = it[3].toString()
                            }
                        }
                        lockCodeResetStepContainer.visibility = VISIBLE
                        // INVISIBLE rather than GONE keeps the text's space in the layout so the
                        // rows do not shift when it appears later.
                        lockCodeResetTextView.visibility = View.INVISIBLE
                    }
                }

                photoSendingContainer.visibility = GONE
                checkListStepContainer.visibility = GONE

                instructionView.setImageResource(R.drawable.finish_rent_close_lock_instruction)
                instructionTextView.text = getString(R.string.finish_scooter_rent_close_lock_instruction_text)
                nextButton.text = getText(R.string.finish_scooter_rent_done_button_label)
            }

            // Only switches containers; the digits shown here were filled in during the
            // ScooterLocking step.
            VehicleRentFinishView.Step.ScooterLockCodeReset -> {
                finishingStepsContainer.visibility = GONE
                lockCodeResetStepContainer.visibility = VISIBLE
                photoSendingContainer.visibility = GONE
                checkListStepContainer.visibility = GONE
            }

            // Replaces the locking video with a still instruction image for the photo prompt.
            VehicleRentFinishView.Step.ScooterGeneralPhoto -> {
                finishingStepsContainer.visibility = VISIBLE
                instructionVideo.visibility = GONE
                instructionView.visibility = VISIBLE

                lockCodeResetStepContainer.visibility = GONE
                photoSendingContainer.visibility = GONE
                checkListStepContainer.visibility = GONE

                if (needLock) {
                    instructionTextView.text = getString(R.string.finish_scooter_rent_general_photo_instruction)
                    instructionView.setImageResource(R.drawable.finish_rent_general_photo)
                } else {
                    instructionTextView.text = getString(R.string.finish_scooter_free_rent_general_photo_instruction)
                    instructionView.setImageResource(R.drawable.finish_rent_scooter_general_photo)
                }

                nextButton.text = getText(R.string.finish_scooter_rent_take_photo_button_label)
            }

            VehicleRentFinishView.Step.BikeGeneralPhoto -> {
                finishingStepsContainer.visibility = VISIBLE
                lockCodeResetStepContainer.visibility = GONE
                photoSendingContainer.visibility = GONE
                checkListStepContainer.visibility = GONE

                instructionView.setImageResource(R.drawable.finish_rent_bike_general_photo)
                instructionTextView.text = getString(R.string.finish_bike_rent_check_list_general_photo)
                nextButton.text = getText(R.string.finish_scooter_rent_take_photo_button_label)
            }

            // Fills all five checklist rows. Each check icon fades from alpha 0 to 1 over 1000 ms,
            // one after another, so the whole list takes 5 seconds.
            VehicleRentFinishView.Step.BikeCheckList -> {
                checkListPar1TextView.setText(R.string.finish_bike_rent_check_list_parking_rules)
                checkListPar2TextView.setText(R.string.finish_bike_rent_check_list_lock_code_reset)
                checkListPar3TextView.setText(R.string.finish_bike_rent_check_list_lock_photo)
                checkListPar4TextView.setText(R.string.finish_bike_rent_check_list_general_photo)
                checkListPar5TextView.setText(R.string.finish_bike_rent_check_list_photos_clear)
                // Row 5 is shown again here because the scooter checklists hide it.
                checkListPar5.visibility = View.VISIBLE

                lockCodeResetStepContainer.visibility = GONE
                finishingStepsContainer.visibility = GONE
                photoSendingContainer.visibility = GONE
                checkListStepContainer.visibility = VISIBLE

                val checkAnimationPar1 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.checkIconPar1), "alpha", 0f, 1f)
                checkAnimationPar1.duration = 1000

                val checkAnimationPar2 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.checkIconPar2), "alpha", 0f, 1f)
                checkAnimationPar2.duration = 1000

                val checkAnimationPar3 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.checkIconPar3), "alpha", 0f, 1f)
                checkAnimationPar3.duration = 1000

                val checkAnimationPar4 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.checkIconPar4), "alpha", 0f, 1f)
                checkAnimationPar4.duration = 1000

                val checkAnimationPar5 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.checkIconPar5), "alpha", 0f, 1f)
                checkAnimationPar5.duration = 1000


                val animatorSet = AnimatorSet()
                animatorSet.playSequentially(checkAnimationPar1, checkAnimationPar2, checkAnimationPar3, checkAnimationPar4, checkAnimationPar5)
                animatorSet.start()

            }
            // Uses four rows with row 5 hidden; the lock type decides whether row 2 is included.
            VehicleRentFinishView.Step.ScooterCheckList -> {
                checkListPar1TextView.setText(R.string.finish_scooter_rent_check_list_scooter_locked)
                checkListPar2TextView.setText(R.string.finish_scooter_rent_check_list_lock_code_reset)
                checkListPar3TextView.setText(R.string.finish_scooter_rent_check_list_lock_photo)
                checkListPar4TextView.setText(R.string.finish_scooter_rent_check_list_photos_clear)
                checkListPar5.visibility = View.GONE

                lockCodeResetStepContainer.visibility = GONE
                finishingStepsContainer.visibility = GONE
                photoSendingContainer.visibility = GONE
                checkListStepContainer.visibility = VISIBLE

                val checkAnimationPar1 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.checkIconPar1), "alpha", 0f, 1f)
                checkAnimationPar1.duration = 1000

                val checkAnimationPar2 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.checkIconPar2), "alpha", 0f, 1f)
                checkAnimationPar2.duration = 1000

                val checkAnimationPar3 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.checkIconPar3), "alpha", 0f, 1f)
                checkAnimationPar3.duration = 1000

                val checkAnimationPar4 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.checkIconPar4), "alpha", 0f, 1f)
                checkAnimationPar4.duration = 1000

                // Electro locks have no code to reset, so row 2 is hidden and skipped: three icons
                // take 3 seconds, against 4 seconds for other lock types.
                when (lockType) {
                    LockType.Electro -> {
                        checkListPar2.visibility = View.GONE
                        val animatorSet = AnimatorSet()
                        animatorSet.playSequentially(checkAnimationPar1, checkAnimationPar3, checkAnimationPar4)
                        animatorSet.start()
                    }
                    else -> {
                        val animatorSet = AnimatorSet()
                        animatorSet.playSequentially(checkAnimationPar1, checkAnimationPar2, checkAnimationPar3, checkAnimationPar4)
                        animatorSet.start()
                    }
                }
            }

            // Same layout and 4-second, four-icon sequence as the non-Electro scooter checklist,
            // but with the free-rent texts.
            VehicleRentFinishView.Step.ScooterFreeCheckList -> {
                checkListPar1TextView.setText(R.string.finish_scooter_free_rent_check_list_scooter_locked)
                checkListPar2TextView.setText(R.string.finish_scooter_free_rent_check_list_lock_code_reset)
                checkListPar3TextView.setText(R.string.finish_scooter_free_rent_check_list_lock_photo)
                checkListPar4TextView.setText(R.string.finish_scooter_free_rent_check_list_photos_clear)
                checkListPar5.visibility = View.GONE

                lockCodeResetStepContainer.visibility = GONE
                finishingStepsContainer.visibility = GONE
                photoSendingContainer.visibility = GONE
                checkListStepContainer.visibility = VISIBLE

                val checkAnimationPar1 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.checkIconPar1), "alpha", 0f, 1f)
                checkAnimationPar1.duration = 1000

                val checkAnimationPar2 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.checkIconPar2), "alpha", 0f, 1f)
                checkAnimationPar2.duration = 1000

                val checkAnimationPar3 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.checkIconPar3), "alpha", 0f, 1f)
                checkAnimationPar3.duration = 1000

                val checkAnimationPar4 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.checkIconPar4), "alpha", 0f, 1f)
                checkAnimationPar4.duration = 1000


                val animatorSet = AnimatorSet()
                animatorSet.playSequentially(checkAnimationPar1, checkAnimationPar2, checkAnimationPar3, checkAnimationPar4)
                animatorSet.start()

            }

            // Only the sending container is shown; the lock-code container keeps whatever
            // visibility the earlier step gave it.
            VehicleRentFinishView.Step.SendingPhotos -> {
                photoSendingContainer.visibility = VISIBLE
                finishingStepsContainer.visibility = GONE
                checkListStepContainer.visibility = GONE
            }
        }
    }

    /**
     * Camera permission is checked before storage, so at most one permission screen is visible.
     * Only with both granted does the capture screen open for the lock photo.
     */
    override fun takeLockPhoto() {
        val hasCameraPermission = PermissionUtils.isPermissionGranted(this, CAMERA)
        if (!hasCameraPermission) {
            screenGallery.gone()
            screenCameraPermission.show()

            btnAllowCamera.setOnClickListener {
                PermissionUtils.requestPermission(this, CAMERA, PERMISSIONS_REQUEST_CODE_CAMERA)
            }
        } else {
            val hasStoragePermission = PermissionUtils.isPermissionGranted(this, WRITE_EXTERNAL_STORAGE)
            if (!hasStoragePermission) {
                screenCameraPermission.gone()
                screenGallery.show()

                // Replaces the onCreate listener so the button asks for both write and read
                // storage access.
                btnAllowStorage.setOnClickListener {
                    PermissionUtils.requestPermission(this, WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_CODE_STORAGE)
                    PermissionUtils.requestPermission(this, READ_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_CODE_READ_STORAGE)
                }
            } else {
                screenCameraPermission.gone()
                screenGallery.gone()

                // The result returns to the REQUEST_CODE_SCOOTER_LOCK branch of onActivityResult.
                startActivityForResult<VehiclePhotoCaptureActivity>(
                    REQUEST_CODE_SCOOTER_LOCK,
                    "extra_key_requested_page" to "lock_photo"
                )
            }
        }
    }

    /**
     * Uses the same camera-then-storage permission gating as takeLockPhoto; the vehicle type only
     * affects which capture page and request code are used.
     */
    override fun takeGeneralPhoto(vehicleType: VehicleModel.Type) {
        val needUserPermission = !PermissionUtils.isPermissionGranted(this, CAMERA)
        if (needUserPermission) {
            screenGallery.gone()
            screenCameraPermission.show()

            btnAllowCamera.setOnClickListener {
                PermissionUtils.requestPermission(this, CAMERA, PERMISSIONS_REQUEST_CODE_CAMERA)
            }
        } else {
            if (PermissionUtils.isPermissionGranted(this, WRITE_EXTERNAL_STORAGE)) {
                screenCameraPermission.gone()
                screenGallery.gone()

                // Scooter chooses its page by needLock and returns under the scooter code;
                // FreeFloat uses the bike page and the bike request code.
                when (vehicleType) {
                    VehicleModel.Type.Scooter -> {
                        if (needLock) {
                            startActivityForResult<VehiclePhotoCaptureActivity>(
                                REQUEST_CODE_SCOOTER_GENERAL,
                                "extra_key_requested_page" to "scooter_general_photo"
                            )
                        } else {
                            startActivityForResult<VehiclePhotoCaptureActivity>(
                                REQUEST_CODE_SCOOTER_GENERAL,
                                "extra_key_requested_page" to "scooter_general_free_photo"
                            )
                        }
                    }
                    VehicleModel.Type.FreeFloat -> {
                        startActivityForResult<VehiclePhotoCaptureActivity>(
                            REQUEST_CODE_BIKE_GENERAL,
                            "extra_key_requested_page" to "bike_general_photo"
                        )
                    }
                }
            } else {
                screenCameraPermission.gone()
                screenGallery.show()

                btnAllowStorage.setOnClickListener {
                    PermissionUtils.requestPermission(this, WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_CODE_STORAGE)
                    PermissionUtils.requestPermission(this, READ_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_CODE_READ_STORAGE)
                }
            }
        }
    }

    /**
     * Shows an Anko alert whose OK button only dismisses it.
     */
    override fun showPhotoError() {
        alert {
            message = getString(R.string.scooter_photo_capture_error)
            positiveButton(android.R.string.ok) {}
        }.show()
    }

    /**
     * Appends the trace id from TraceIdUtil to the message shown in the dialog; OK only dismisses
     * it.
     */
    override fun showLocationError() {
        AlertDialog.Builder(this)
            .setTitle(R.string.attention_title_text)
            .setMessage(TraceIdUtil.appendTraceId(getString(R.string.ble_lock_open_error_message)))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * The only path in this class that ends the screen, since back presses are given to the
     * presenter.
     */
    override fun closeScreen() {
        finish()
    }
}
