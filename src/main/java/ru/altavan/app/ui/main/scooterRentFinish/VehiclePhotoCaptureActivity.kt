/*
 * Shows a camera preview for photographing a vehicle or its lock, saves the shot as a JPEG in the
 * external DCIM folder and returns a URI for it to the caller. onCreate builds the Fotoapparat
 * camera and tells the Moxy presenter which photo was requested. The presenter answers through
 * setState, and each take-photo state calls prepareCamera, which checks storage permission, starts
 * the preview and arms the shutter button. After a shot is saved and decodes, the presenter gets
 * onScooterPhotoTaken, ConfirmPhoto swaps the controls for accept and reshoot buttons, and
 * finishVehiclePhotoCapturing returns the URI with RESULT_OK.
 */
package ru.altavan.app.ui.main.scooterRentFinish

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.selector.autoRedEye
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.highestSensorSensitivity
import io.fotoapparat.selector.manualJpegQuality
import io.fotoapparat.selector.off
import io.fotoapparat.selector.torch

import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_scooter_photo_capture.*

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.altavan.app.R
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.ui.base.BaseActivity

class VehiclePhotoCaptureActivity : BaseActivity(), VehiclePhotoCaptureView {

    private lateinit var fotoapparat: Fotoapparat
    @InjectPresenter
    lateinit var mPresenter: VehiclePhotoCapturePresenter

    /**
     * The last configuration built; later flash changes copy it, so the JPEG quality and
     * sensitivity set on the first build are kept.
     */
    private var configuration: CameraConfiguration? = null

    /**
     * Holds the flash state the next press will apply, not the one shown; updateConfigurationFlash
     * flips it on every call, including the call made in onCreate.
     */
    private var isChecked: Boolean = false
    /**
     * Target of the current shot, replaced with a new timestamped file on each prepareCamera call.
     */
    private var photoFile: File? = null

    @ProvidePresenter
    fun providePresenter(): VehiclePhotoCapturePresenter {
        return VehiclePhotoCapturePresenter(AnalyticServiceProvider.instance)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scooter_photo_capture)
        setSupportActionBar(toolbar)
        // Pads the app bar by the status bar height and raises it above its sibling views, which
        // include the preview.
        appBarLayout.setPadding(0, getStatusBarHeight(), 0, 0)
        appBarLayout.bringToFront()

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        fotoapparat = Fotoapparat(
            context = this,// from context
            view = cameraView, // view which will draw the camera preview
            focusView = null, // (optional) view which will represent the focus, none by default
            cameraConfiguration =  updateConfigurationFlash(isChecked) // (optional) configuration of the camera
        )
        // A missing or unknown value falls to the else branch, giving LockPhoto and leaving the
        // toolbar title unchanged.
        val requestedPage = intent.getStringExtra(EXTRA_KEY_REQUESTED_PHOTO)
        mPresenter.onAttach(when (requestedPage) {
                                EXTRA_LOCK_PHOTO -> {
                                    supportActionBar!!.title =
                                        getString(R.string.title_scooter_photo_capture_activity)
                                    VehiclePhotoCapturePresenter.RequestedPages.LockPhoto

                                }
                                EXTRA_SCOOTER_GENERAL_PHOTO -> {
                                    supportActionBar!!.title =
                                        getString(R.string.title_scooter_photo_capture_activity)
                                    VehiclePhotoCapturePresenter.RequestedPages.ScooterGeneralPhoto
                                }
                                EXTRA_SCOOTER_GENERAL_FREE_PHOTO -> {
                                    supportActionBar!!.title =
                                        getString(R.string.title_scooter_photo_capture_activity)
                                    VehiclePhotoCapturePresenter.RequestedPages.ScooterGeneralFreePhoto
                                }
                                EXTRA_BIKE_GENERAL_PHOTO -> {
                                    supportActionBar!!.title =
                                        getString(R.string.title_bike_photo_capture_activity)
                                    VehiclePhotoCapturePresenter.RequestedPages.BikeGeneralPhoto
                                }
                                else -> {
                                    VehiclePhotoCapturePresenter.RequestedPages.LockPhoto
                                }
                            }
        )
        // Default result, so leaving by back or up gives the caller no photo.
        setResult(Activity.RESULT_CANCELED)
        buttonFlash.setOnClickListener {
            // After onCreate isChecked is true, so the first press selects torch, shows the on
            // icon and flips isChecked to false; the next press selects off.
            fotoapparat.updateConfiguration(updateConfigurationFlash(isChecked))
        }

    }

    private fun updateConfigurationFlash(
        flashChecked: Boolean
    ): CameraConfiguration {

        // firstAvailable prefers this torch/off choice and falls back to auto red-eye on cameras
        // that lack it.
        val flashMode = if (flashChecked) torch() else off()

        // Flipped here, so each call sets up the opposite state for the next call.
        isChecked = !isChecked
        setFlashIcon(flashChecked)

        // On the first call configuration is null and a full configuration is built; after that
        // only the flash selector is swapped into a copy.
        val configuration = configuration?.copy(
            flashMode = firstAvailable(
                flashMode,
                autoRedEye()
            )
        ) ?: CameraConfiguration(
            flashMode = firstAvailable(
                flashMode, autoRedEye()
            ),
            jpegQuality = manualJpegQuality(90),
            sensorSensitivity = highestSensorSensitivity()
        )
        this.configuration = configuration

        return configuration

    }

    private fun setFlashIcon(isFlashOn: Boolean) {
        if (isFlashOn)
            buttonFlash.setImageResource(R.drawable.ic_flashlight_on)
        else
            buttonFlash.setImageResource(R.drawable.ic_flashlight_off)
    }

    override fun onStop() {

        // Releases the camera while the screen is not visible.
        fotoapparat.stop()

        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item!!.itemId) {

            android.R.id.home -> {
                finish()
                return true
            }

            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Without any granted permission the screen closes with no photo. Otherwise
            // prepareCamera checks the permissions again and starts the camera.
            PERMISSIONS_REQUEST_WRITE_READ -> {
                if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                    prepareCamera()
                } else {
                    finish()
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }

    }

    override fun setState(state: VehiclePhotoCaptureView.State) {
        // Every state change resets the result, so only finishVehiclePhotoCapturing leaves
        // RESULT_OK.
        setResult(Activity.RESULT_CANCELED)
        when (state) {
            // Nothing to show; the permission check itself happens in prepareCamera.
            VehiclePhotoCaptureView.State.CheckPermissions -> {
            }
            VehiclePhotoCaptureView.State.TakeScooterLockPhoto -> {
                photoInstructionTextView.text =
                    getString(R.string.finish_scooter_rent_lock_photo_instruction)
                prepareCamera()
            }
            VehiclePhotoCaptureView.State.TakeScooterGeneralPhoto -> {
                photoInstructionTextView.text =
                    getString(R.string.finish_scooter_rent_general_photo_instruction)
                prepareCamera()
            }
            VehiclePhotoCaptureView.State.TakeScooterGeneralFreePhoto -> {
                photoInstructionTextView.text =
                    getString(R.string.finish_scooter_free_rent_general_photo_instruction)
                prepareCamera()
            }
            VehiclePhotoCaptureView.State.TakeBikeGeneralPhoto -> {
                photoInstructionTextView.text =
                    getString(R.string.finish_bike_rent_general_photo_instruction)
                prepareCamera()
            }
            // The camera is already stopped after the save, so the preview stays on the taken
            // frame.
            VehiclePhotoCaptureView.State.ConfirmPhoto -> {
                photoInstructionTextView.visibility = View.GONE
                greyGradientBackground.visibility = View.GONE
                buttonFlash.visibility = View.GONE
                takePhotoButton.visibility = View.GONE
                photoConfirmationButtons.visibility = View.VISIBLE

                // Listeners are replaced each time this state arrives, so repeated ConfirmPhoto
                // states do not stack handlers.
                resamplePhotoButton.setOnClickListener {
                    mPresenter.onReshootPhotoClick()
                }
                confirmPhotoButton.setOnClickListener {
                    mPresenter.onAcceptPhotoClick()
                }

            }
        }
    }

    private fun prepareCamera() {
        // Permission is requested only when neither permission is granted; if either one is
        // granted, the camera starts.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat
                .requestPermissions(
                    this@VehiclePhotoCaptureActivity,
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    PERMISSIONS_REQUEST_WRITE_READ
                )
            // onRequestPermissionsResult calls prepareCamera again once the user answers.
            return
        } else {
            fotoapparat.start()
            photoInstructionTextView.visibility = View.VISIBLE
            greyGradientBackground.visibility = View.VISIBLE
            takePhotoButton.visibility = View.VISIBLE
            buttonFlash.visibility = View.VISIBLE
            photoConfirmationButtons.visibility = View.GONE

            // Only this one folder level is created, and the result of mkdir is not checked.
            val direct = File(
                Environment.getExternalStorageDirectory().toString() + "/DCIM"
            )

            if (!direct.exists()) {
                direct.mkdir()
            }
            // Names have one-second resolution, so two shots in the same second share a file and
            // the later one overwrites it.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val imageFileName = "$timeStamp.jpg"
            photoFile = File(direct, imageFileName)

            takePhotoButton.setOnClickListener {
                // Clears its own listener so that taps during a capture cannot start a second one;
                // the next prepareCamera call sets a new listener.
                it.setOnClickListener(null)

                val photoResult = fotoapparat
                    .takePicture()
                photoResult.saveToFile(photoFile!!)
                    .whenAvailable {
                        // Runs once saving has finished; stopping here freezes the preview for the
                        // confirm step.
                        fotoapparat.stop()
                        try {
                            // Also adds a copy of the image to the system gallery; the returned
                            // value is not used.
                            MediaStore.Images.Media.insertImage(
                                contentResolver,
                                photoFile?.absolutePath,
                                photoFile?.name,
                                photoFile?.name
                            )

                            // From API 24 on, file URIs shared outside the app raise an exception,
                            // so a content URI from this app's FileProvider is used instead.
                            val imageUri: Uri = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                FileProvider.getUriForFile(
                                    this,
                                    "one.seagull.app.provider",
                                    photoFile!!.absoluteFile
                                )
                            } else {
                                Uri.fromFile(photoFile!!.absoluteFile)
                            }
                            // Reads the file back through the same URI the caller will receive, so
                            // the decode check covers that URI.
                            val imageStream: InputStream? =
                                contentResolver.openInputStream(
                                    imageUri
                                )
                            val selectedImage = imageStream?.use {
                                BitmapFactory.decodeStream(it)
                            }

                            // an undecodable file means the shot failed, so ask for a new one
                            if (selectedImage != null) {
                                mPresenter.onScooterPhotoTaken(imageUri)
                            } else {
                                mPresenter.onReshootPhotoClick()
                            }
                        } catch (exception: Exception) {
                            // Any failure in this chain, such as a provider or read error, is
                            // treated like an unusable photo.
                            mPresenter.onReshootPhotoClick()
                        }
                    }
            }
        }
    }

    /**
     * Called by the presenter once the photo is accepted; the caller reads the URI string back
     * under VEHICLE_PHOTO_KEY.
     */
    override fun finishVehiclePhotoCapturing(vehiclePhotoUri: Uri) {
        val returnIntent = Intent()
        returnIntent.putExtra(VEHICLE_PHOTO_KEY, vehiclePhotoUri.toString())
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    companion object {
        /**
         * The caller passes one of the four page values below under this key.
         */
        const val EXTRA_KEY_REQUESTED_PHOTO = "extra_key_requested_page"
        const val EXTRA_SCOOTER_GENERAL_PHOTO = "scooter_general_photo"
        const val EXTRA_SCOOTER_GENERAL_FREE_PHOTO = "scooter_general_free_photo"
        const val EXTRA_BIKE_GENERAL_PHOTO = "bike_general_photo"
        const val EXTRA_LOCK_PHOTO = "lock_photo"

        const val VEHICLE_PHOTO_KEY = "vehicle_photo_key"
    }

}

/**
 * Matched in onRequestPermissionsResult to tell this request apart from others.
 */
private const val PERMISSIONS_REQUEST_WRITE_READ = 2
