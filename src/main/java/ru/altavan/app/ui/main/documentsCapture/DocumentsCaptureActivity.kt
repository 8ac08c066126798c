/*
 * Drives a camera screen that photographs a passport's main page, its registration page or a
 * selfie, as the caller requests, and returns the picture URIs. onCreate builds the Fotoapparat
 * camera and tells the presenter which pages to capture. onResume checks the camera permission,
 * and once it is held the presenter pushes states into setState. Take states switch lens, start
 * the camera and arm a one-shot shutter, and confirm states offer accept or reshoot;
 * finishDocumentCapturing returns RESULT_OK with the URI strings.
 */
package ru.altavan.app.ui.main.documentsCapture

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.selector.autoFlash
import io.fotoapparat.selector.autoRedEye
import io.fotoapparat.selector.back
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.front
import io.fotoapparat.selector.off
import io.fotoapparat.selector.torch

import kotlinx.android.synthetic.main.activity_documents_capture.*

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.altavan.app.R
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.documentsCapture.DocumentsCaptureView.State
import ru.altavan.app.utils.FileUtil

/**
 * Request code that onRequestPermissionsResult matches to tell the camera request apart from
 * others.
 */
private const val PERMISSIONS_REQUEST_CAMERA = 1

/**
 * Extra under which callers pass one of the companion constants; onCreate reads the same key as a
 * string literal.
 */
const val EXTRA_KEY_REQUESTED_PAGE = "extra_key_requested_page"

class DocumentsCaptureActivity : BaseActivity(), DocumentsCaptureView {

    @InjectPresenter
    lateinit var presenter: DocumentsCapturePresenter

    /**
     * firstAvailable picks the first flash mode in this list that the camera supports, falling
     * back to off. The same configuration is reused on every lens switch.
     */
    private val cameraConfiguration = CameraConfiguration(
            flashMode = firstAvailable(
                    autoFlash(),
                    autoRedEye(),
                    torch(),
                    off()
            )
    )

    /**
     * Created in onCreate, started when a take state is set up, and stopped after each capture and
     * in onStop.
     */
    lateinit var fotoapparat: Fotoapparat

    /**
     * Set on the first request so that, if the user denies it, the next onResume shows the
     * settings dialog instead of asking again.
     */
    private var cameraPermissionRequested = false

    @ProvidePresenter
    fun providePresenter(): DocumentsCapturePresenter {
        return DocumentsCapturePresenter(AnalyticServiceProvider.instance)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_documents_capture)

        fotoapparat = Fotoapparat(
                context = this,
                view = cameraView,
                cameraConfiguration = cameraConfiguration
        )


        backButton.setOnClickListener {
            finish()
        }

        val extraKeyRequestedPage = intent.getStringExtra("extra_key_requested_page")
        // A missing or unrecognised extra falls back to PassportPages, so both passport pages are
        // captured. This runs before onResume, where the permission check starts the flow that
        // reads the requested page.
        presenter.onAttach(when(extraKeyRequestedPage) {
            PASSPORT_MAIN_PAGE -> DocumentsCapturePresenter.RequestedPages.MainPage
            PASSPORT_REGISTRATION_PAGE -> DocumentsCapturePresenter.RequestedPages.RegistrationPage
            PASSPORT_PAGES -> DocumentsCapturePresenter.RequestedPages.PassportPages
            SELFIE -> DocumentsCapturePresenter.RequestedPages.Selfie
            else -> DocumentsCapturePresenter.RequestedPages.PassportPages
        })
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including after the system permission dialog or the settings
        // screen closes, so the check repeats until the permission is held or the user cancels.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Example: on a first launch without permission and with no rationale, the flag is set
            // and the permission is requested; after a denial, the next resume finds the flag set
            // and shows this dialog.
            if (cameraPermissionRequested || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                AlertDialog.Builder(this)
                        .setMessage(R.string.camera_permission_rationale)
                        .setPositiveButton(R.string.grant_permission) { _, _ ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                            startActivity(intent)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                            finish()
                        }
                        .show()
            } else {
                cameraPermissionRequested = true
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.CAMERA),
                        PERMISSIONS_REQUEST_CAMERA)
            }
        } else {
            // With the permission held, each resume moves the presenter to the first take state
            // for the requested pages.
            presenter.onPermissionGranted()
        }
    }

    /**
     * Stops the camera before the activity leaves the screen; it is started again when a take
     * state is set up.
     */
    override fun onStop() {
        fotoapparat.stop()
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {

        when (requestCode) {
            PERMISSIONS_REQUEST_CAMERA -> {
                // Only a grant is handled here; a denial leaves the screen waiting until onResume
                // runs again.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    presenter.onPermissionGranted()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun setState(state: State) {
        // Marks the result as canceled on every state change, so leaving with the back button
        // returns RESULT_CANCELED; only finishDocumentCapturing replaces it with RESULT_OK.
        setResult(RESULT_CANCELED)
        when(state) {
            // nothing to show until the permission is granted
            State.CheckPermissions -> {}
            State.TakePassportMainPagePicture -> {
                // Passport pages use the back lens; the selfie state below uses the front one.
                fotoapparat.switchTo(
                        lensPosition = back(),
                        cameraConfiguration = cameraConfiguration
                )
                setupTakePictureState(
                        viewFinderMask = R.drawable.passport_mask_main_page,
                        photoHintStringResource = R.string.passport_main_page_hint,
                        onPictureTakenAction = { uri -> presenter.onPassportMainPagePictureTaken(uri) },
                        onFail = { presenter.onReshipPassportMainPageClick() }
                )
            }
            State.ConfirmPassportMainPagePicture -> {
                setupConfirmPictureState(
                        acceptAction = { presenter.onAcceptPassportMainPageClick() },
                        reshootAction = { presenter.onReshipPassportMainPageClick() }
                )
            }
            State.TakePassportRegistrationPagePicture -> {
                fotoapparat.switchTo(
                        lensPosition = back(),
                        cameraConfiguration = cameraConfiguration
                )
                setupTakePictureState(
                        viewFinderMask = R.drawable.passport_mask_registration_page,
                        photoHintStringResource = R.string.passport_registration_page_hint,
                        onPictureTakenAction = { uri -> presenter.onPassportRegistrationPagePictureTaken(uri) },
                        onFail = { presenter.onReshipPassportRegistrationPageClick() }
                )
            }
            State.ConfirmPassportRegistrationPagePicture -> {
                setupConfirmPictureState(
                        acceptAction = { presenter.onAcceptPassportRegistrationPageClick() },
                        reshootAction = { presenter.onReshipPassportRegistrationPageClick() }
                )
            }
            State.TakeSelfiePicture -> {
                fotoapparat.switchTo(
                        lensPosition = front(),
                        cameraConfiguration = cameraConfiguration
                )
                setupTakePictureState(
                        viewFinderMask = R.drawable.selfie_mask,
                        photoHintStringResource = R.string.selfie_hint,
                        onPictureTakenAction = { uri -> presenter.onSelfiePictureTaken(uri) },
                        onFail = { presenter.onReshipSelfieClick() }
                )
            }
            State.ConfirmSelfiePicture -> {
                setupConfirmPictureState(
                        acceptAction = { presenter.onAcceptSelfieClick() },
                        reshootAction = { presenter.onReshipSelfieClick() }
                )
            }
        }
    }

    private fun setupTakePictureState(viewFinderMask: Int,
                                      photoHintStringResource: Int,
                                      onPictureTakenAction: (uri: Uri) -> Unit,
                                      onFail: () -> Unit) {
        viewFinder.setImageResource(viewFinderMask)
        photoHint.text = getString(photoHintStringResource)
        photoHint.background = null
        fotoapparat.start()
        takePictureButton.visibility = View.VISIBLE
        acceptPictureButton.visibility = View.GONE
        resamplePictureButton.visibility = View.GONE

        // A new file is created each time a take state is set up, so a reshoot writes to a fresh
        // file.
        val photoFile = FileUtil.createImageFile()
        takePictureButton.setOnClickListener {
            // Clearing the listener makes the button fire once, which blocks a second capture
            // while the first is being saved; it is rearmed only when setupTakePictureState runs
            // again.
            it.setOnClickListener(null)
            fotoapparat
                    .takePicture()
                    .saveToFile(photoFile)
                    .whenAvailable {
                        fotoapparat.stop()

                        // From Android N, file URIs may not be shared with other apps, so a
                        // FileProvider content URI is built; the authority must match a provider
                        // declared for this package.
                        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            FileProvider.getUriForFile(
                                    this@DocumentsCaptureActivity,
                                    "$packageName.provider",
                                    photoFile.absoluteFile
                            )
                        } else {
                            Uri.fromFile(photoFile.absoluteFile)
                        }

                        // Decoding the saved file checks that it holds a readable image, and the
                        // bitmap itself is discarded. Either branch leads the presenter to a new
                        // state.
                        val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                        if (bitmap != null) {
                            onPictureTakenAction(uri)
                        } else {
                            Toast.makeText(this, R.string.photo_capture_error, Toast.LENGTH_SHORT).show()
                            // onFail asks the presenter for the same take state again, which
                            // rearms the shutter with a new file.
                            onFail()
                        }
                    }
        }
    }

    private fun setupConfirmPictureState(acceptAction: () -> Unit, reshootAction: () -> Unit) {
        viewFinder.setImageResource(android.R.color.transparent)
        photoHint.text = getString(R.string.check_photo_hint)
        photoHint.background = ColorDrawable(ContextCompat.getColor(this, R.color.transparent_grey_140_color))
        takePictureButton.visibility = View.GONE
        resamplePictureButton.visibility = View.VISIBLE
        // The listeners are replaced on each call, so each button runs only the actions for the
        // current page.
        resamplePictureButton.setOnClickListener {
            reshootAction()
        }

        acceptPictureButton.visibility = View.VISIBLE
        acceptPictureButton.setOnClickListener {
            acceptAction()
        }
    }

    override fun finishDocumentCapturing(passportMainPageUri: Uri?,
                                         passportRegistrationPageUri: Uri?,
                                         selfieUri: Uri?) {

        val intent = Intent()
        // Only non-null URIs are added, as strings under the companion constants; a missing key
        // means that page was not captured.
        passportMainPageUri?.let {
            intent.putExtra(PASSPORT_MAIN_PAGE, passportMainPageUri.toString())
        }
        passportRegistrationPageUri?.let {
            intent.putExtra(PASSPORT_REGISTRATION_PAGE, passportRegistrationPageUri.toString())
        }
        selfieUri?.let {
            intent.putExtra(SELFIE, selfieUri.toString())
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * The first two and SELFIE also key the result extras; all four are accepted as the
     * requested-page extra.
     */
    companion object {
        const val PASSPORT_MAIN_PAGE = "passport_main_page"
        const val PASSPORT_REGISTRATION_PAGE = "passport_registration_page"
        const val PASSPORT_PAGES = "all_pages"
        const val SELFIE = "selfie"

    }
}
