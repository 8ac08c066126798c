/*
 * Hosts a chat-style registration screen. The presenter pushes message lists through
 * updateChatMessages and a ChatState through updateChatState. updateChatState shows one set of
 * bottom controls per state and points their click listeners at presenter callbacks or other
 * screens. Photos come from DocumentsCaptureActivity or from a system image chooser gated by
 * READ_EXTERNAL_STORAGE, and each launch carries its own request code. onActivityResult matches
 * that code, decodes the image through the content resolver, encodes it with EncodeImageUtil and
 * passes URI and encoding to the matching presenter method.
 */
package ru.altavan.app.ui.main.fullRegistration

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import kotlinx.android.synthetic.main.activity_full_registration.*

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

import ru.altavan.app.R
import ru.altavan.app.data.api.model.ChatState
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.documentsCapture.DocumentsCaptureActivity
import ru.altavan.app.ui.main.map.MapActivity
import ru.altavan.app.ui.main.wallet.card_binding.CardBindingActivity
import ru.altavan.app.utils.EncodeImageUtil

/**
 * Each launch uses its own code so onActivityResult can tell the results apart. Codes 1, 2, 3, 8
 * and 11 start DocumentsCaptureActivity and get image URIs back as string extras. Codes 4 to 7, 9
 * and 10 open the system image chooser and get the URI in the result's data.
 */
private const val REQUEST_CODE_DOCUMENTS_PICTURES = 1
private const val REQUEST_CODE_RECAPTURE_PASSPORT_MAIN_PAGE = 2
private const val REQUEST_CODE_RECAPTURE_PASSPORT_REGISTRATION_PAGE = 3
private const val REQUEST_CODE_SELECT_PASSPORT_MAIN_PAGE = 4
private const val REQUEST_CODE_SELECT_PASSPORT_REGISTRATION_PAGE = 5
private const val REQUEST_CODE_RESELECT_PASSPORT_MAIN_PAGE = 6
private const val REQUEST_CODE_RESELECT_PASSPORT_REGISTRATION_PAGE = 7
private const val REQUEST_CODE_CAPTURE_SELFIE = 8
private const val REQUEST_CODE_SELECT_SELFIE = 9
private const val REQUEST_CODE_RESELECT_SELFIE = 10
private const val REQUEST_CODE_RECAPTURE_SELFIE = 11

/**
 * Used only with requestPermissions. Permission results arrive in onRequestPermissionsResult, not
 * onActivityResult, so sharing the value 1 with REQUEST_CODE_DOCUMENTS_PICTURES does not mix the
 * two up.
 */
private const val PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 1

class FullRegistrationActivity : BaseActivity(), FullRegistrationView {

    /**
     * Filled in by Moxy. Every button handler and result branch below reports to this presenter.
     */
    @InjectPresenter
    lateinit var presenter: FullRegistrationPresenter

    /**
     * Moxy calls this when it needs a presenter instance, which is built with the shared
     * AnalyticServiceProvider instance.
     */
    @ProvidePresenter
    fun providePresenter(): FullRegistrationPresenter {
        return FullRegistrationPresenter(AnalyticServiceProvider.instance)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, because the synthetic view properties used here and in
        // updateChatState look their views up in it.
        setContentView(R.layout.activity_full_registration)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Setting the adapter makes RecyclerView call ChatAdapter.onAttachedToRecyclerView, which
        // its scroll methods depend on. updateChatMessages and updateChatState also cast
        // chatList.adapter to ChatAdapter, so it must be installed before the presenter pushes any
        // update.
        chatList.adapter = ChatAdapter()

        // The whole field text goes to the presenter after every edit, including an empty string
        // when the field is cleared. The send button later calls onSendEmailClick without passing
        // any text, so the presenter works only from this stream.
        chatMessageInputView.findViewById<EditText>(R.id.messageInputField)!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                presenter.onMessageTextChanged(s.toString())
            }

            // TextWatcher requires all three callbacks. Only afterTextChanged is used.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Delegates to ChatAdapter.submitList, which diffs the list and scrolls to the end once it is
     * committed. A null list clears the chat.
     */
    override fun updateChatMessages(chatMessages: List<ChatMessage>?) {
        with(chatList.adapter as ChatAdapter) {
            submitList(chatMessages)
        }
    }

    /**
     * The same bottom views serve every state, so each branch sets the visibility of the controls
     * it uses. Each branch also replaces their click listeners, so the previous state's handlers
     * are dropped. A null state, or one no branch matches, only hides loadingView and leaves the
     * other views as they were.
     */
    override fun updateChatState(chatState: ChatState?) {
        // Every state except Waiting hides the spinner here, so the branches below never touch
        // loadingView.
        if (chatState !is ChatState.Waiting) {
            loadingView.visibility = View.GONE
        }
        // Waiting hides every control and shows the spinner only while isLoading is true.
        if (chatState is ChatState.Waiting) {
            chatActionViewsContainer.visibility = View.VISIBLE
            if (chatState.isLoading) {
                loadingView.visibility = View.VISIBLE
            } else {
                loadingView.visibility = View.GONE
            }
            chatMessageInputView.visibility = View.GONE
            takePhotoButton.visibility = View.GONE
            pickFromGalleryButton.visibility = View.GONE
            chatActionButton.visibility = View.GONE
            chatSkipCardAttach.visibility = View.GONE
        } else if (chatState is ChatState.AgeConfirmation) {
            // A single button stands for the user's answer. Tapping it reports the age
            // confirmation to the presenter.
            chatActionViewsContainer.visibility = View.VISIBLE
            chatMessageInputView.visibility = View.GONE
            takePhotoButton.visibility = View.GONE
            pickFromGalleryButton.visibility = View.GONE
            chatActionButton.apply {
                visibility = View.VISIBLE
                text = getString(R.string.registration_chat_outgoing_age_confirm_message)
                setOnClickListener {
                    presenter.onAgeConfirmed()
                }
            }
            chatSkipCardAttach.visibility = View.GONE
        } else if (chatState is ChatState.TermOfUseConfirmation) {
            // Same single-button pattern as age confirmation, reporting acceptance of the terms of
            // use.
            takePhotoButton.visibility = View.GONE
            pickFromGalleryButton.visibility = View.GONE
            chatActionViewsContainer.visibility = View.VISIBLE
            chatMessageInputView.visibility = View.GONE
            chatActionButton.apply {
                visibility = View.VISIBLE
                text = getString(R.string.registration_chat_outgoing_term_of_use_confirm_message)
                setOnClickListener {
                    presenter.onTermOfUseAcceptClick()
                }
            }
            chatSkipCardAttach.visibility = View.GONE
        } else if (chatState is ChatState.EmailSubmission) {
            // The only state that shows the text input, and it hides both photo buttons and the
            // action button.
            takePhotoButton.visibility = View.GONE
            pickFromGalleryButton.visibility = View.GONE
            chatActionViewsContainer.visibility = View.VISIBLE
            // The send button sits inside chatMessageInputView. Its listener is set again each
            // time this state arrives, replacing the previous one.
            chatMessageInputView.apply {
                visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.messageSendButton)!!.apply {
                    setOnClickListener { view ->
                        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // The keyboard is hidden using the tapped button's window token before the
                        // presenter is told.
                        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
                        presenter.onSendEmailClick()
                    }
                }
            }
            chatActionButton.visibility = View.GONE
            chatSkipCardAttach.visibility = View.GONE
        } else if (chatState is ChatState.DocumentSubmission) {
            // resendAfterError chooses between a lone resend button and the camera and gallery
            // pair.
            chatActionViewsContainer.visibility = View.VISIBLE
            chatMessageInputView.visibility = View.GONE
            // After an error only the resend button is shown, and it calls onDocumentsPhotosResend
            // without supplying new images.
            if (chatState.resendAfterError) {
                takePhotoButton.visibility = View.GONE
                pickFromGalleryButton.visibility = View.GONE
                chatActionButton.apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.resend_button_label)
                    setOnClickListener {
                        presenter.onDocumentsPhotosResend()
                    }
                }
            } else {
                chatActionButton.visibility = View.GONE
                // The capture screen starts with no requested-page extra. Its result comes back
                // under REQUEST_CODE_DOCUMENTS_PICTURES and must carry both passport pages at
                // once.
                takePhotoButton.apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        this@FullRegistrationActivity.startActivityForResult(intentFor<DocumentsCaptureActivity>(),
                                REQUEST_CODE_DOCUMENTS_PICTURES)
                    }
                }
                pickFromGalleryButton.apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        // Gallery access needs READ_EXTERNAL_STORAGE. If it is not granted and a
                        // rationale is due, a dialog is shown. If it is not granted otherwise, the
                        // system prompt appears. If it is granted, the main page dialog starts the
                        // two-step gallery pick.
                        if (ContextCompat.checkSelfPermission(this@FullRegistrationActivity,
                                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this@FullRegistrationActivity,
                                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                // The positive button opens this app's page in system settings,
                                // addressed by a package: URI, instead of asking for the
                                // permission again.
                                AlertDialog.Builder(this@FullRegistrationActivity)
                                        .setMessage(R.string.external_storage_permission_rationale)
                                        .setPositiveButton(R.string.grant_permission) { _, _ ->
                                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.parse("package:" + packageName))
                                            startActivity(intent)
                                        }
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .show()
                            } else {
                                // Reached when no rationale is due, for example on the first
                                // request. The answer goes to onRequestPermissionsResult under
                                // PERMISSIONS_REQUEST_EXTERNAL_STORAGE.
                                ActivityCompat.requestPermissions(this@FullRegistrationActivity,
                                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_EXTERNAL_STORAGE)
                            }
                        } else {
                            // Only this path starts the gallery pick of the main page followed by
                            // the registration page.
                            showAttachPassportMainPageDialog()
                        }
                    }
                }
            }
            chatSkipCardAttach.visibility = View.GONE
        } else if (chatState is ChatState.SelfieSubmission) {
            // Both photo buttons are hidden first and shown again only in the non-error branch, so
            // the resend case shows the action button alone.
            chatActionViewsContainer.visibility = View.VISIBLE
            takePhotoButton.visibility = View.GONE
            pickFromGalleryButton.visibility = View.GONE
            chatMessageInputView.visibility = View.GONE
            if (chatState.resendAfterError) {
                chatActionButton.apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.resend_button_label)
                    setOnClickListener {
                        presenter.onSelfieResend()
                    }
                }
            } else {
                chatActionButton.visibility = View.GONE
                takePhotoButton.apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        // Asks for the selfie page. The result arrives under
                        // REQUEST_CODE_CAPTURE_SELFIE and is read from the selfie extra.
                        this@FullRegistrationActivity.startActivityForResult(intentFor<DocumentsCaptureActivity>(Pair("extra_key_requested_page", "selfie")),
                                REQUEST_CODE_CAPTURE_SELFIE)
                    }
                }
                pickFromGalleryButton.apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        // Same permission gate as the document step. When the permission is held,
                        // a confirmation dialog leads to the selfie chooser.
                        if (ContextCompat.checkSelfPermission(this@FullRegistrationActivity,
                                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this@FullRegistrationActivity,
                                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                AlertDialog.Builder(this@FullRegistrationActivity)
                                        .setMessage(R.string.external_storage_permission_rationale)
                                        .setPositiveButton(R.string.grant_permission) { _, _ ->
                                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.parse("package:" + packageName))
                                            startActivity(intent)
                                        }
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .show()
                            } else {
                                ActivityCompat.requestPermissions(this@FullRegistrationActivity,
                                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_EXTERNAL_STORAGE)
                            }
                        } else {
                            // The result arrives under REQUEST_CODE_SELECT_SELFIE and ends in
                            // onSelfiePicked.
                            showAttachSelfiePhotoDialog()
                        }
                    }
                }
            }
            chatSkipCardAttach.visibility = View.GONE
        } else if (chatState is ChatState.CardAttaching) {
            // The only state that shows the skip link; every other matched branch hides it.
            takePhotoButton.visibility = View.GONE
            pickFromGalleryButton.visibility = View.GONE
            chatActionViewsContainer.visibility = View.VISIBLE
            chatMessageInputView.visibility = View.GONE
            chatActionButton.apply {
                visibility = View.VISIBLE
                text = getString(R.string.registration_chat_attach_card_button_label)
                setOnClickListener {
                    // The presenter is told before CardBindingActivity starts, and this activity
                    // stays open underneath.
                    presenter.onAttachCardClick()
                    startActivity<CardBindingActivity>()
                }
            }
            chatSkipCardAttach.apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    presenter.onSkipCardAttachClick()
                }
            }
        } else if (chatState is ChatState.WaitingForVerification) {
            // Goes to the map without finish(), so back returns to this chat, unlike the finished
            // and declined states.
            takePhotoButton.visibility = View.GONE
            pickFromGalleryButton.visibility = View.GONE
            chatActionViewsContainer.visibility = View.VISIBLE
            chatMessageInputView.visibility = View.GONE
            chatActionButton.apply {
                visibility = View.VISIBLE
                text = getString(R.string.registration_chat_go_button_label)
                setOnClickListener {
                    startActivity<MapActivity>()
                }
            }
            chatSkipCardAttach.visibility = View.GONE
        } else if (chatState is ChatState.PassportMainPageResubmission) {
            // Resubmits one page. The camera asks for passport_main_page under the recapture code.
            // The gallery opens the chooser directly under the reselect code, skipping the
            // confirmation dialog.
            chatActionViewsContainer.visibility = View.VISIBLE
            takePhotoButton.visibility = View.GONE
            pickFromGalleryButton.visibility = View.GONE
            chatMessageInputView.visibility = View.GONE
            if (chatState.resendAfterError) {
                chatActionButton.apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.resend_button_label)
                    setOnClickListener {
                        presenter.onPassportMainPageResend()
                    }
                }
            } else {
                chatActionButton.visibility = View.GONE
                takePhotoButton.apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        // The requested-page value matches the extra key that the
                        // REQUEST_CODE_RECAPTURE_PASSPORT_MAIN_PAGE branch reads back.
                        this@FullRegistrationActivity.startActivityForResult(intentFor<DocumentsCaptureActivity>(Pair("extra_key_requested_page", "passport_main_page")),
                                REQUEST_CODE_RECAPTURE_PASSPORT_MAIN_PAGE)
                    }
                }
                pickFromGalleryButton.apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        if (ContextCompat.checkSelfPermission(this@FullRegistrationActivity,
                                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this@FullRegistrationActivity,
                                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                AlertDialog.Builder(this@FullRegistrationActivity)
                                        .setMessage(R.string.external_storage_permission_rationale)
                                        .setPositiveButton(R.string.grant_permission) { _, _ ->
                                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.parse("package:" + packageName))
                                            startActivity(intent)
                                        }
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .show()
                            } else {
                                ActivityCompat.requestPermissions(this@FullRegistrationActivity,
                                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_EXTERNAL_STORAGE)
                            }
                        } else {
                            val intent = Intent(Intent.ACTION_GET_CONTENT)
                            intent.type = "image/*"
                            // If no app can handle the pick, the tap does nothing.
                            if (intent.resolveActivity(packageManager) != null) {
                                this@FullRegistrationActivity.startActivityForResult(Intent.createChooser(intent,
                                        getString(R.string.passport_main_page_chooser_title)), REQUEST_CODE_RESELECT_PASSPORT_MAIN_PAGE)
                            }
                        }
                    }
                }
            }
            chatSkipCardAttach.visibility = View.GONE
        } else if (chatState is ChatState.PassportRegistrationPageResubmission) {
            // Mirror of the main page resubmission for the registration page, with its own page
            // key and request codes.
            chatActionViewsContainer.visibility = View.VISIBLE
            takePhotoButton.visibility = View.GONE
            pickFromGalleryButton.visibility = View.GONE
            chatMessageInputView.visibility = View.GONE
            if (chatState.resendAfterError) {
                chatActionButton.apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.resend_button_label)
                    setOnClickListener {
                        presenter.onPassportRegistrationPageResend()
                    }
                }
            } else {
                chatActionButton.visibility = View.GONE
                takePhotoButton.apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        // The page value matches the passport_registration_page extra read in the
                        // REQUEST_CODE_RECAPTURE_PASSPORT_REGISTRATION_PAGE branch.
                        this@FullRegistrationActivity.startActivityForResult(intentFor<DocumentsCaptureActivity>(Pair("extra_key_requested_page", "passport_registration_page")),
                                REQUEST_CODE_RECAPTURE_PASSPORT_REGISTRATION_PAGE)
                    }
                }
                pickFromGalleryButton.apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        if (ContextCompat.checkSelfPermission(this@FullRegistrationActivity,
                                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this@FullRegistrationActivity,
                                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                AlertDialog.Builder(this@FullRegistrationActivity)
                                        .setMessage(R.string.external_storage_permission_rationale)
                                        .setPositiveButton(R.string.grant_permission) { _, _ ->
                                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.parse("package:" + packageName))
                                            startActivity(intent)
                                        }
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .show()
                            } else {
                                ActivityCompat.requestPermissions(this@FullRegistrationActivity,
                                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_EXTERNAL_STORAGE)
                            }
                        } else {
                            val intent = Intent(Intent.ACTION_GET_CONTENT)
                            intent.type = "image/*"
                            if (intent.resolveActivity(packageManager) != null) {
                                this@FullRegistrationActivity.startActivityForResult(Intent.createChooser(intent,
                                        getString(R.string.passport_registration_page_chooser_title)), REQUEST_CODE_RESELECT_PASSPORT_REGISTRATION_PAGE)
                            }
                        }
                    }
                }
            }
            chatSkipCardAttach.visibility = View.GONE
        } else if (chatState is ChatState.SelfieResubmission) {
            // Mirror of the passport resubmission flow for the selfie. Both photo buttons end in
            // onSelfieReselected.
            chatActionViewsContainer.visibility = View.VISIBLE
            chatMessageInputView.visibility = View.GONE
            takePhotoButton.visibility = View.GONE
            pickFromGalleryButton.visibility = View.GONE
            if (chatState.resendAfterError) {
                chatActionButton.apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.resend_button_label)
                    setOnClickListener {
                        presenter.onSelfieResubmissionResend()
                    }
                }
            } else {
                chatActionButton.visibility = View.GONE
                takePhotoButton.apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        // Same selfie request as the first submission, but under
                        // REQUEST_CODE_RECAPTURE_SELFIE, so the result reaches onSelfieReselected
                        // instead of onSelfiePicked.
                        this@FullRegistrationActivity.startActivityForResult(intentFor<DocumentsCaptureActivity>(Pair("extra_key_requested_page", "selfie")),
                                REQUEST_CODE_RECAPTURE_SELFIE)
                    }
                }
                pickFromGalleryButton.apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        if (ContextCompat.checkSelfPermission(this@FullRegistrationActivity,
                                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this@FullRegistrationActivity,
                                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                AlertDialog.Builder(this@FullRegistrationActivity)
                                        .setMessage(R.string.external_storage_permission_rationale)
                                        .setPositiveButton(R.string.grant_permission) { _, _ ->
                                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.parse("package:" + packageName))
                                            startActivity(intent)
                                        }
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .show()
                            } else {
                                ActivityCompat.requestPermissions(this@FullRegistrationActivity,
                                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_EXTERNAL_STORAGE)
                            }
                        } else {
                            val intent = Intent(Intent.ACTION_GET_CONTENT)
                            intent.type = "image/*"
                            if (intent.resolveActivity(packageManager) != null) {
                                this@FullRegistrationActivity.startActivityForResult(Intent.createChooser(intent,
                                        getString(R.string.selfie_chooser_title)), REQUEST_CODE_RESELECT_SELFIE)
                            }
                        }
                    }
                }
            }
            chatSkipCardAttach.visibility = View.GONE
        } else if (chatState is ChatState.RegistrationFinished) {
            // finish() after starting the map removes the chat from the back stack. The declined
            // state below does the same with a different label.
            takePhotoButton.visibility = View.GONE
            pickFromGalleryButton.visibility = View.GONE
            chatActionViewsContainer.visibility = View.VISIBLE
            chatMessageInputView.visibility = View.GONE
            chatActionButton.apply {
                visibility = View.VISIBLE
                text = getString(R.string.registration_chat_go_button_label)
                setOnClickListener {
                    // Runs after startActivity, so the map is launched before this screen closes.
                    startActivity<MapActivity>()
                    finish()
                }
            }
            chatSkipCardAttach.visibility = View.GONE
        } else if (chatState is ChatState.RegistrationDeclined) {
            takePhotoButton.visibility = View.GONE
            pickFromGalleryButton.visibility = View.GONE
            chatActionViewsContainer.visibility = View.VISIBLE
            chatMessageInputView.visibility = View.GONE
            chatActionButton.apply {
                visibility = View.VISIBLE
                text = getString(R.string.registration_chat_find_bicycle_button_label)
                setOnClickListener {
                    startActivity<MapActivity>()
                    finish()
                }
            }
            chatSkipCardAttach.visibility = View.GONE
        }
        // Runs after every call, including a null state, so the list is scrolled to its last
        // message whenever the controls change.
        with(chatList.adapter as ChatAdapter) {
            scrollToEnd()
        }
    }

    /**
     * The storage permission answer is dropped. A grant takes effect when the user taps the
     * gallery button again, which rechecks the permission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_EXTERNAL_STORAGE -> {
                // Storage permission result: the user taps the gallery button again
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Confirmation step before the gallery. OK opens an image chooser whose result, under
     * REQUEST_CODE_SELECT_PASSPORT_MAIN_PAGE, leads on to the registration page dialog. Dismissing
     * the dialog starts nothing.
     */
    fun showAttachPassportMainPageDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.passport_main_page_chooser_title)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivityForResult(Intent.createChooser(intent,
                                getString(R.string.passport_main_page_chooser_title)), REQUEST_CODE_SELECT_PASSPORT_MAIN_PAGE)
                    }
                }
                .show()
    }

    /**
     * Second step of the gallery pick, opened only from onActivityResult after the main page is
     * picked.
     */
    private fun showAttachPassportRegistrationPhotoDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.passport_registration_page_chooser_title)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivityForResult(Intent.createChooser(intent,
                                getString(R.string.passport_registration_page_chooser_title)), REQUEST_CODE_SELECT_PASSPORT_REGISTRATION_PAGE)
                    }
                }
                .show()
    }

    /**
     * Selfie counterpart, with its result arriving under REQUEST_CODE_SELECT_SELFIE.
     */
    fun showAttachSelfiePhotoDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.selfie_chooser_title)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivityForResult(Intent.createChooser(intent,
                                getString(R.string.selfie_chooser_title)), REQUEST_CODE_SELECT_SELFIE)
                    }
                }
                .show()
    }

    /**
     * Only RESULT_OK results are read. Capture-screen results throw NullPointerException when data
     * or an expected extra is missing, while chooser results without data return silently. Each
     * branch opens the image through the content resolver, decodes a Bitmap inside use so the
     * stream is closed, encodes it with EncodeImageUtil and then calls the presenter.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_DOCUMENTS_PICTURES -> {
                    if (data == null) {
                        // A successful capture without an Intent is treated as an error, not
                        // ignored.
                        throw NullPointerException()
                    }
                    // Both page URIs are required. The presenter gets each URI string with its
                    // encoding in a single call.
                    val passportMainPage = data.getStringExtra("passport_main_page")!!
                    val passportRegistrationPage = data.getStringExtra("passport_registration_page")!!
                    val mainPageBitmap = contentResolver
                            .openInputStream(Uri.parse(passportMainPage))
                            .use { BitmapFactory.decodeStream(it) }
                    // The pages are opened, decoded and encoded one after the other, each stream
                    // closed before the next opens.
                    val mainPageEncoded = EncodeImageUtil.encodeImage(mainPageBitmap)
                    val registrationPageBitmap = contentResolver
                            .openInputStream(Uri.parse(passportRegistrationPage))
                            .use { BitmapFactory.decodeStream(it) }
                    val registrationPageEncoded = EncodeImageUtil.encodeImage(registrationPageBitmap)
                    presenter.onDocumentsPhotosTaken(passportMainPage, mainPageEncoded,
                            passportRegistrationPage, registrationPageEncoded)
                }
                // A recaptured main page is reported through onPassportMainPageReselected, the
                // same method a gallery reselection uses below.
                REQUEST_CODE_RECAPTURE_PASSPORT_MAIN_PAGE -> {
                    if (data == null) {
                        throw NullPointerException()
                    }
                    val passportMainPage = data.getStringExtra("passport_main_page")!!
                    val mainPageBitmap = contentResolver.openInputStream(Uri.parse(passportMainPage))
                            .use { BitmapFactory.decodeStream(it) }
                    val mainPageEncoded = EncodeImageUtil.encodeImage(mainPageBitmap)
                    presenter.onPassportMainPageReselected(passportMainPage, mainPageEncoded)
                }
                REQUEST_CODE_RECAPTURE_PASSPORT_REGISTRATION_PAGE -> {
                    if (data == null) {
                        throw NullPointerException()
                    }
                    val registrationPageUri = data.getStringExtra("passport_registration_page")!!
                    val bitmap = contentResolver.openInputStream(Uri.parse(registrationPageUri)).use { BitmapFactory.decodeStream(it) }
                    val bitmapEncoded = EncodeImageUtil.encodeImage(bitmap)
                    presenter.onPassportRegistrationPageReselected(registrationPageUri.toString(), bitmapEncoded)
                }
                // The picked branches pass the Uri object itself, while the reselect branches pass
                // data.data.toString().
                REQUEST_CODE_SELECT_PASSPORT_MAIN_PAGE -> {
                    if (data == null || data.data == null) {
                        // If nothing was picked, the chain stops here and the registration page
                        // dialog is not shown.
                        return
                    }
                    val uri = data.data ?: throw NullPointerException()
                    val bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                    val bitmapEncoded = EncodeImageUtil.encodeImage(bitmap)
                    val mainPageUri = data.data ?: throw NullPointerException()
                    presenter.onPassportMainPagePicked(mainPageUri, bitmapEncoded)
                    // Opens the second step. The gallery path therefore reaches the presenter in
                    // two calls, where the camera path uses one onDocumentsPhotosTaken.
                    showAttachPassportRegistrationPhotoDialog()
                }
                REQUEST_CODE_SELECT_PASSPORT_REGISTRATION_PAGE -> {
                    if (data == null || data.data == null) {
                        // Returning here leaves the earlier onPassportMainPagePicked as the only
                        // presenter call made by the gallery path.
                        return
                    }
                    val uri = data.data ?: throw NullPointerException()
                    val bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                    val bitmapEncoded = EncodeImageUtil.encodeImage(bitmap)
                    val registrationPageUri = data.data ?: throw NullPointerException()
                    // Completes the two-step gallery pick started from DocumentSubmission.
                    presenter.onPassportRegistrationPagePicked(registrationPageUri, bitmapEncoded)
                }
                REQUEST_CODE_RESELECT_PASSPORT_MAIN_PAGE -> {
                    if (data == null || data.data == null) {
                        return
                    }
                    val uri = data.data ?: throw NullPointerException()
                    val bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                    val bitmapEncoded = EncodeImageUtil.encodeImage(bitmap)
                    // Passes the URI as a string, like the recapture branch that also calls
                    // onPassportMainPageReselected.
                    presenter.onPassportMainPageReselected(data.data.toString(), bitmapEncoded)
                }
                REQUEST_CODE_RESELECT_PASSPORT_REGISTRATION_PAGE -> {
                    if (data == null || data.data == null) {
                        return
                    }
                    val uri = data.data ?: throw NullPointerException()
                    val bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                    val bitmapEncoded = EncodeImageUtil.encodeImage(bitmap)
                    presenter.onPassportRegistrationPageReselected(data.data.toString(), bitmapEncoded)
                }
                REQUEST_CODE_CAPTURE_SELFIE -> {
                    if (data == null) {
                        throw NullPointerException()
                    }
                    // The capture screen returns the selfie under the selfie extra, the same key
                    // sent as the requested page.
                    val selfieUri = data.getStringExtra("selfie")!!
                    val bitmap = contentResolver
                            .openInputStream(Uri.parse(selfieUri))
                            .use { BitmapFactory.decodeStream(it) }
                    // Selfies pass 1280f as a second argument to encodeImage, while passport
                    // images use the one-argument form.
                    val selfieEncoded = EncodeImageUtil.encodeImage(bitmap, 1280f)
                    presenter.onSelfiePicked(selfieUri, selfieEncoded)
                }
                // Camera and gallery selfies both end in onSelfiePicked. The gallery branch passes
                // the URI string taken from data.data.
                REQUEST_CODE_SELECT_SELFIE -> {
                    if (data == null || data.data == null) {
                        return
                    }
                    val uri = data.data ?: throw NullPointerException()
                    val bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                    val bitmapEncoded = EncodeImageUtil.encodeImage(bitmap, 1280f)
                    presenter.onSelfiePicked(data.data.toString(), bitmapEncoded)
                }
                // Chooser reselection; the recapture branch below reports through the same
                // onSelfieReselected.
                REQUEST_CODE_RESELECT_SELFIE -> {
                    if (data == null || data.data == null) {
                        return
                    }
                    val uri = data.data ?: throw NullPointerException()
                    val bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                    val bitmapEncoded = EncodeImageUtil.encodeImage(bitmap, 1280f)
                    presenter.onSelfieReselected(data.data.toString(), bitmapEncoded)
                }
                REQUEST_CODE_RECAPTURE_SELFIE -> {
                    if (data == null) {
                        throw NullPointerException()
                    }
                    val selfieUri = data.getStringExtra("selfie")!!
                    val bitmap = contentResolver.openInputStream(Uri.parse(selfieUri))
                            .use { BitmapFactory.decodeStream(it) }
                    val bitmapEncoded = EncodeImageUtil.encodeImage(bitmap, 1280f)
                    presenter.onSelfieReselected(selfieUri, bitmapEncoded)
                }
                else -> {
                    // Request codes not handled above go to the superclass.
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
        } else {
            // Non-OK results for every request code, cancels included, are passed on without
            // reaching the presenter.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
