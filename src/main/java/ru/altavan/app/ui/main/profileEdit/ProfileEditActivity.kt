/*
 * Runs the profile edit screen. showProfile fills the email, name, birth date, avatar and phone
 * fields from a ProfileResponse, and the save button sends the edited values through
 * presenter.saveProfile. An avatar comes from the chooser dialog by one of two routes: the camera
 * route checks the permission and lets the presenter decide, and the gallery route opens a picker.
 * Both routes end in onActivityResult, which shows the image and enables saving. The fields cal
 * and avatarBase64 carry the chosen birth date and encoded avatar between these callbacks and the
 * save click.
 */
package ru.altavan.app.ui.main.profileEdit

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.DatePicker
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_profile.*
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import org.jetbrains.anko.selector
import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.data.api.model.ProfileResponse
import ru.altavan.app.data.api.model.VerificationStatus
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.utils.DateFormatterUtil
import ru.altavan.app.utils.EncodeImageUtil
import ru.altavan.app.utils.ExifInterfaceUtil
import ru.altavan.app.utils.FileUtil
import ru.altavan.app.utils.afterTextChanged

class ProfileEditActivity : BaseActivity(), ProfileEditView {

    companion object {
        /**
         * Request code for the camera chooser. onActivityResult uses it to tell a camera result
         * from a gallery pick.
         */
        private const val REQUEST_TAKE_PHOTO = 0
        /**
         * Lives in the companion, so it is shared by every instance and outlives the activity
         * object. takePhoto sets it, and onActivityResult reads it back when the camera returns no
         * data.
         */
        private var outputFileUri: Uri? = null
        /**
         * Request code for the gallery picker. onActivityResult matches it in its second branch.
         */
        private var REQUEST_SELECT_IMAGE_IN_ALBUM = 1
        /**
         * Passed from the chooser into checkCameraPermission and then on to the presenter, which
         * gets it back with the permission state.
         */
        private var CAMERA_REQUEST_CODE = 101
    }
    @InjectPresenter
    lateinit var presenter: ProfileEditPresenter

    /**
     * Holds the birth date. showProfile and the date picker write it, the picker dialog opens on
     * it, and the save click reads it.
     */
    private var cal: Calendar = Calendar.getInstance()
    /**
     * Stays empty until an image is encoded, and is sent as it is on save.
     */
    private var avatarBase64: String = ""

    /**
     * Called by the generated binder's providePresenter when Moxy needs a new presenter instance.
     */
    @ProvidePresenter
    fun providePresenter(): ProfileEditPresenter = ProfileEditPresenter(
        AnalyticServiceProvider.instance
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(toolbar)

        loadImage.setOnClickListener { showLoadImageChooser() }

        btnSaveProfile.setOnClickListener {
            try {
                // Save encodes the bitmap currently shown, overwriting avatarBase64. A drawable
                // that is not a BitmapDrawable keeps the current avatarBase64. Any exception ends
                // the click without calling saveProfile.
                (ivAvatar.drawable as? BitmapDrawable)?.bitmap?.let { avatarBase64 = EncodeImageUtil.encodeImage(it) }

                // The date goes only when the field has text. cal starts as the current time, so
                // sending it unconditionally would submit today's date for users who never picked
                // one.
                presenter.saveProfile(editTextEmail.text.toString(),editTextName.text.toString(), if (editTextDateOfBirth.text.isNullOrEmpty()) null else cal.time, avatarBase64)
            } catch (ex: Exception) {
            }
        }

        // Makes the date field clickable before any profile arrives. showProfile later either
        // installs the listener again or removes it.
        initDatePickerDialog()
    }

    override fun showProfile(profile: ProfileResponse) {
        val email = profile.email ?: ""
        editTextEmail.apply {
            setText(email)
            // Moves the cursor to the end of the email, for example position 12 for a 12-character
            // address. This is skipped when the email is empty.
            if(email.isNotEmpty()) setSelection(email.length)
        }

        editTextName.setText(
            profile.name
                .orEmpty()
        )

        // Without a birth date the field stays empty, and saveProfile sends no date unless one is
        // picked.
        profile.birthDateUtc?.let {
            cal.time = it
            editTextDateOfBirth.setText(DateFormatterUtil.getFormattedDate(cal.time))
        }

        // Without a relative URL, ivAvatar keeps the image from the layout. Otherwise the URL is
        // built from two string resources plus the relative path.
        if(profile.relativePhotoUrl != null) {
            Glide.with(this)
                .load(App.context.getString(R.string.server_prefix) + App.context.getString(R.string.photos_url) + profile.relativePhotoUrl)
                .apply(
                    RequestOptions().placeholder(R.drawable.ic_avatar)
                        .error(R.drawable.ic_avatar)
                        .circleCrop()
                )
                .into(ivAvatar)
        }

        // An approved profile locks the name and birth date. Removing the click listener keeps the
        // picker from opening, while email stays editable.
        if (profile.verificationStatus === VerificationStatus.Approved) {
            editTextName.isEnabled = false
            editTextDateOfBirth.isEnabled = false
            frameLayoutDateOfBirth.setOnClickListener(null)
        } else {
            initDatePickerDialog()
        }

        // These listeners are attached after the setText calls above, so filling the fields does
        // not itself enable the save button.
        editTextName.afterTextChanged {
            saveButtonEnabled(true)
        }

        editTextEmail.afterTextChanged {
            saveButtonEnabled(true)
        }
        phoneNumberText.text = profile.phoneNumber
    }

    override fun takePhoto() {
        try {
            // From API 24 a file URI handed to another app throws, so a FileProvider content URI
            // with the authority packageName + ".provider" is used instead.
            outputFileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(this, "$packageName.provider", FileUtil.createImageFile().absoluteFile)
            } else {
                Uri.fromFile(FileUtil.createImageFile().absoluteFile)
            }

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
            // If no app can take the picture, nothing starts and no message is shown.
            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.choose_image_text)),
                    REQUEST_TAKE_PHOTO
                )
            }
        } catch (ioEx: IOException) {
            // Shown when FileUtil.createImageFile throws IOException. No camera intent is launched
            // in that case.
            Toast.makeText(this, "Error occurred while creating the File", Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            var selectedImage: Uri? = null
            var isCamera: Boolean
            if (requestCode == REQUEST_TAKE_PHOTO) {
                // A camera app writing to EXTRA_OUTPUT may return no data. Null data, or data
                // whose action is IMAGE_CAPTURE, means the image is at outputFileUri. Anything
                // else is read from data.data.
                if (data == null || data.data == null) {
                    isCamera = true
                } else {
                    val action = data.action
                    isCamera =
                        action != null && action == MediaStore.ACTION_IMAGE_CAPTURE
                }

                if (isCamera) {
                    selectedImage = outputFileUri
                } else if (data != null) {
                    selectedImage = data.data
                }

                if (selectedImage != null) {
                    Glide.with(this)
                        .asBitmap()
                        .apply(RequestOptions.circleCropTransform())
                        .load(selectedImage)
                        .into(ivAvatar)

                    saveButtonEnabled(true)
                    // The image is read a second time at full size for encoding, separately from
                    // Glide's display load. Both bitmaps are recycled once avatarBase64 is set.
                    val selectedImageStream = contentResolver.openInputStream(selectedImage)
                    val selectedImageBitmap = selectedImageStream?.use { BitmapFactory.decodeStream(it) }
                    if (selectedImageBitmap != null) {
                        val rotatedImage = ExifInterfaceUtil.rotateImage(this, selectedImage, selectedImageBitmap)
                        avatarBase64 = EncodeImageUtil.encodeImage(rotatedImage)
                        selectedImageBitmap.recycle()
                        rotatedImage.recycle()
                    }
                }

            } else if (requestCode == REQUEST_SELECT_IMAGE_IN_ALBUM) {
                // selectedImage starts null, so it is non-null only if data is non-null. That
                // makes data!! below safe. This branch does not set avatarBase64; only the save
                // click's encoding of the shown drawable carries this pick.
                selectedImage = if (data != null) data.data else selectedImage
                if (selectedImage == null) {
                    return
                }

                Glide
                    .with(this)
                    .asBitmap()
                    .apply(RequestOptions.circleCropTransform())
                    .load(data!!.data)
                    .into(ivAvatar)

                saveButtonEnabled(true)
            }

        }
    }

    override fun checkCameraPermission(requestCode: Int) {

        // Both the grant state and the rationale flag go to the presenter, which decides the next
        // step.
        val hasPermission = (ContextCompat.checkSelfPermission(this,
            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)

        val shouldProvideRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)

        presenter.onCameraPermissionResult(requestCode,hasPermission,shouldProvideRationale)

    }

    override fun requestCameraPermission(requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA),requestCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as after an interrupted request, counts as denied. Only index 0
        // is checked because one permission is requested.
        presenter.onCameraPermissionRequestResult(requestCode, grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    override fun saveButtonEnabled(enabled: Boolean) {
        btnSaveProfile.isEnabled = enabled
    }

    override fun showToast() {
        val text = getString(R.string.data_saved_success_toast)
        val toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
        toast.show()
        toast.setDuration(Toast.LENGTH_SHORT)
    }

    private fun showLoadImageChooser() {
        val imageActionList = resources.getStringArray(R.array.dialogImageActionList).asList()
        // Index 0 starts the camera route and index 1 the gallery. Any other index does nothing,
        // so the order of dialogImageActionList must match.
        selector(getString(R.string.dialogLoadImageActionText), imageActionList) { _, i ->
            if (i == 0) {
                checkCameraPermission(CAMERA_REQUEST_CODE)
            } else if (i == 1) {
                selectImageInAlbum()
            }
        }
    }

    private fun selectImageInAlbum() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_SELECT_IMAGE_IN_ALBUM)
        }
    }

    private fun initDatePickerDialog() {
        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateDateInView()
        }

        // Any click enables saving, even if the dialog is then cancelled. The dialog opens on
        // cal's current date.
        frameLayoutDateOfBirth.setOnClickListener {
            saveButtonEnabled(true)
            val datePickerDialog = DatePickerDialog(
                this@ProfileEditActivity, dateSetListener,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            )
            val datePicker = datePickerDialog.datePicker
            // Runs before show so the dialog opens in year selection.
            openYearView(datePicker)

            datePickerDialog.show()
        }
    }

    private fun updateDateInView() {
        editTextDateOfBirth.setText(DateFormatterUtil.getFormattedDate(cal.time))
    }

    // Switches the picker to year selection through its hidden delegate
    private fun openYearView(datePicker: DatePicker) {
        // Any of the four caught reflection failures is swallowed, leaving the picker in its
        // default view.
        try {
            val datePickerField =
                datePicker.javaClass.getDeclaredField("mDelegate")
            datePickerField.isAccessible = true
            val delegate =
                datePickerField[datePicker]
            val method = delegate.javaClass.getDeclaredMethod(
                "setCurrentView",
                Int::class.javaPrimitiveType
            )
            method.isAccessible = true
            method.invoke(delegate, 1)
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalAccessException) {
        } catch (e: NoSuchMethodException) {
        } catch (e: InvocationTargetException) {
        }
    }
}
