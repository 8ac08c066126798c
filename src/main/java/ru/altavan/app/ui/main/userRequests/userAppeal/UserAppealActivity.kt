/*
 * Shows one user appeal whose id comes from the intent, and lets the user answer it with text and
 * photos. It also plays the appeal's audio comment once that file has been downloaded. The
 * presenter loads the appeal and calls back through showUserAppeal, setupPhoto, updateUserAppealUI
 * and validateForm. Permission prompts are in-layout screens whose buttons start the system
 * request; onRequestPermissionsResult sends storage results to the audio flow or the photo flow.
 * Audio playback is wired up by a broadcast receiver that is registered only between onResume and
 * onPause.
 */
package ru.altavan.app.ui.main.userRequests.userAppeal

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_user_request.*

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.altavan.app.R
import ru.altavan.app.data.api.model.UserAppeal
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.userRequests.UserRequestsView.State
import ru.altavan.app.utils.DateFormatterUtil
import ru.altavan.app.utils.DownloadManager
import ru.altavan.app.utils.EncodeImageUtil
import ru.altavan.app.utils.FileUtil
import ru.altavan.app.utils.PERMISSIONS_REQUEST_CODE_CAMERA
import ru.altavan.app.utils.PERMISSIONS_REQUEST_CODE_STORAGE
import ru.altavan.app.utils.PermissionUtils
import ru.altavan.app.utils.REQUEST_CODE_GALLERY
import ru.altavan.app.utils.gone
import ru.altavan.app.utils.isVisible
import ru.altavan.app.utils.makePhoto
import ru.altavan.app.utils.openGallery
import ru.altavan.app.utils.show

class UserAppealActivity : BaseActivity(), UserAppealView {
	@InjectPresenter
	lateinit var presenter: UserAppealPresenter

	private lateinit var bottomSheetChooseImage: BottomSheetBehavior<View>
	/**
	 * True while the attachment section is expanded; flipped by each tap on llAttachment.
	 */
	private var isOpen = false
	/**
	 * Set only by prepareAudioComment when the appeal has an audio comment, so
	 * onRequestPermissionsResult can use isInitialized to tell which flow asked for storage.
	 */
	internal lateinit var userAppeal: UserAppeal
	/**
	 * Set by makePhoto before the camera starts, or replaced by the gallery result, and read back
	 * in onActivityResult.
	 */
	private var photoFileUri: Uri? = null
	private lateinit var photoAdapter: CommentPhotoAdapter
	/**
	 * Replaced by a fresh instance on every initMediaPlayer call and released in onDestroy.
	 */
	internal var mediaPlayer = MediaPlayer()
	/**
	 * Playback position in milliseconds; saved on pause, used by initMediaPlayer's seekTo, and
	 * reset to 0 when playback completes.
	 */
	internal var lengthMedia = 0
	/**
	 * True while the comment text is limited to MAX_LINES_COLLAPSE lines.
	 */
	private var isCollapse = true
	/**
	 * Value returned by presenter.downloadFile; its string form is appended to the public
	 * Downloads directory to find the audio file.
	 */
	internal var audioFileUri: Uri? = null

	@ProvidePresenter
	fun providePresenter(): UserAppealPresenter {
		return UserAppealPresenter(AnalyticServiceProvider.instance, ConfigRepositoryProvider.instance)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_user_request)
		initViews()
	}

	/**
	 * Only RESULT_OK is handled. A gallery pick replaces photoFileUri, while a camera result keeps
	 * the uri that makePhoto stored.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (resultCode == Activity.RESULT_OK) {
			bottomSheetChooseImage.state = BottomSheetBehavior.STATE_COLLAPSED
			if (requestCode == REQUEST_CODE_GALLERY && data != null) {
				data.data?.let { photoFileUri = it }
			}

			// The photo is rotated and decoded, then encoded to the width the presenter asks for;
			// if decoding gives null, nothing is passed on.
			val file = FileUtil.rotatePhoto(this, photoFileUri!!)
			val bitmap = BitmapFactory.decodeFile(file.path)
			if (bitmap != null) {
				presenter.onTakePhoto(photoFileUri!!, EncodeImageUtil.encodeImageWithSize(bitmap, presenter.getWidthPhoto()))
			}
			super.onActivityResult(requestCode, resultCode, data)
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		when (requestCode) {
			// storage permission request
			PERMISSIONS_REQUEST_CODE_STORAGE -> {
				// An initialized appeal with audio means the audio flow asked for storage;
				// otherwise the photo flow is resumed.
				if (::userAppeal.isInitialized && userAppeal.audioComment != null) {
					prepareAudioComment(userAppeal)
				} else {
					// Storage was asked for from the photo flow; continue it.
					checkCameraPermission()
				}
			}
			// camera permission request
			PERMISSIONS_REQUEST_CODE_CAMERA -> {
				// Re-running the check moves on to the storage step or the camera if access was
				// granted, and shows the camera screen again if it was not.
				checkCameraPermission()
			}
			else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		}
	}

	override fun showUserAppeal(userAppeal: UserAppeal) {
		tvNumberRequest.text = userAppeal.requestNumberFormat
		if (!userAppeal.reasonDescriptions.isNullOrEmpty()) {
			// The first reason is kept whole; later ones keep only the text after their last '-'.
			// For example, ["A-B", "C-D"] gives "A-B, D", and a reason with no '-' stays whole
			// because lastIndexOf returns -1.
			var text = ""
			userAppeal.reasonDescriptions.forEachIndexed { index, type ->
				text = if (index != 0) {
					val copy = type.substring(type.lastIndexOf("-") + 1, type.length)
					"$text, $copy"
				} else {
					type
				}
			}
			tvTitle.text = text
		} else tvTitle.visibility = View.GONE

		// A null state throws here, before any state-specific UI is shown.
		val state = userAppeal.state!!
		setStateStyle(state)

		// Each state is matched to a State enum name, ignoring case. RESOLVED shows the
		// resolved/not-resolved prompt, and ENQUIRY also opens the reply box.
		if (state.toLowerCase() == State.NEW.name.toLowerCase()) {
			tvStatusRequest.text = getString(R.string.thanks_for_comment)
			tvStatusRequest.show()
		}

		if (state.toLowerCase() == State.RESOLVED.name.toLowerCase()) {
			clResolvedProblem.show()

			tvProblemNotResolved.setOnClickListener {
				clSendMessage.show()
				clResolvedProblem.gone()
			}

		}
		if (state.toLowerCase() == State.CLOSED.name.toLowerCase()) {
			tvStatusRequest.text = getString(R.string.request_closed)
			tvStatusRequest.show()
		}

		if (state.toLowerCase() == State.REVIEW.name.toLowerCase()) {
			tvStatusRequest.text = getString(R.string.status_waiting)
			tvStatusRequest.show()
		}

		if (state.toLowerCase() == State.ENQUIRY.name.toLowerCase()) {
			tvStatusRequest.text = getString(R.string.provide_information)
			tvStatusRequest.show()
			clSendMessage.show()
		}
		// The UTC creation string is parsed and then reformatted for display; a null value throws.
		tvDate.text = DateFormatterUtil.dateToString(DateFormatterUtil.stringToDate(userAppeal.createDateTimeUtc!!))
		tvSubTitle.text = userAppeal.comment
		// The expand toggle and shadow appear only past MAX_LINES_COLLAPSE lines, counted once the text is laid out.
		tvSubTitle.post { if (tvSubTitle.lineCount > MAX_LINES_COLLAPSE) {
			tvCollapse.show()
			viewShadow.show()
		} }
		// Switches between 4 and 20 visible lines, hiding the fade shadow while expanded.
		tvCollapse.setOnClickListener {
			if (isCollapse) {
				tvSubTitle.maxLines = MAX_LINES_EXPAND
				tvCollapse.text = getString(R.string.collapse)
				viewShadow.gone()
			} else {
				tvSubTitle.maxLines = MAX_LINES_COLLAPSE
				tvCollapse.text = getString(R.string.expand)
				viewShadow.show()
			}
			isCollapse = !isCollapse
		}
		checkAttachment(userAppeal)

		if (!userAppeal.posts.isNullOrEmpty()) {
			val postAdapter = PostAdapter()
			rvMessages.adapter = postAdapter
			postAdapter.replace(userAppeal.posts)
		}

		// Sending needs either typed text or at least one attached photo.
		ivSend.setOnClickListener {
			hideKeyboard()
			if (etMessage.text!!.isNotEmpty() || photoAdapter.itemCount != 0) presenter.sendMessage(etMessage.text.toString(), userAppeal.requestNumber!!)
		}

		tvProblemResolved.setOnClickListener { presenter.closeAppeal(userAppeal.requestNumber!!) }

		// This runs after the views are set up, so the storage screen or the download can start
		// right away.
		prepareAudioComment(userAppeal)

	}

	/**
	 * A visible permission screen is dismissed first; only then does back close the activity.
	 */
	override fun onBackPressed() {
		if (screenPhotoPermission.isVisible || screenCameraPermission.isVisible) {
			screenPhotoPermission.gone()
			screenCameraPermission.gone()
		} else super.onBackPressed()
	}

	/**
	 * Does nothing without an audio comment. Without storage permission, it shows the storage
	 * screen; with it, it starts the download, and playback is set up later by
	 * downloadCompleteReceive.
	 */
	private fun prepareAudioComment(userAppeal: UserAppeal) {
		if (userAppeal.audioComment != null) {
			this.userAppeal = userAppeal
			if (!PermissionUtils.isPermissionGranted(this, WRITE_EXTERNAL_STORAGE)) {
				screenPhotoPermission.show()
				btnAllowStorage.setOnClickListener {
					PermissionUtils.requestPermission(this, WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_CODE_STORAGE)
				}
			} else {
				screenPhotoPermission.gone()
				audioFileUri = presenter.downloadFile(this, userAppeal.audioComment, userAppeal.requestNumberFormat!!)
			}
		}
	}

	/**
	 * Because the receiver is only registered while resumed, a download that finishes while paused
	 * is not seen by this screen.
	 */
	override fun onResume() {
		super.onResume()
		registerReceiver(downloadCompleteReceive, IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"))
	}

	override fun onPause() {
		unregisterReceiver(downloadCompleteReceive)
		super.onPause()
	}

	override fun onDestroy() {
		mediaPlayer.release()
		super.onDestroy()
	}

	/**
	 * Every touch hides the keyboard before normal dispatch.
	 */
	override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
		hideKeyboard()
		return super.dispatchTouchEvent(ev)
	}

	/**
	 * The old player is released and a new one prepared synchronously, seeking to lengthMedia so
	 * playback resumes where it was paused. A failure while attaching the visualizer is caught so
	 * setup still finishes.
	 */
	fun initMediaPlayer(audioPath: String) {
		mediaPlayer.release()
		mediaPlayer = MediaPlayer()
		mediaPlayer.setDataSource(audioPath)
		mediaPlayer.prepare()
		mediaPlayer.seekTo(lengthMedia)
		visualizer.setColor(ContextCompat.getColor(this, R.color.colorPrimary))
		visualizer.setDensity(70f)
		try {
			visualizer.setPlayer(mediaPlayer.audioSessionId)
		} catch (e: Exception) {
			e.stackTrace
		}
	}

	private val downloadCompleteReceive = object : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			if ("android.intent.action.DOWNLOAD_COMPLETE" == intent?.action) {
				// The download id comes from the broadcast extra, with 0 when the extra is absent.
				val downloadID = intent.getLongExtra("extra_download_id", 0)
				if (DownloadManager.checkDownloadedFile(this@UserAppealActivity, downloadID)) {
					val rootFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
					val path = rootFile.path + File.separator + audioFileUri.toString()
					val file = File(path)
					initMediaPlayer(file.absolutePath)
					// Duration is shown as mm:ss. For example, 125000 ms gives 2 minutes and 125 -
					// 120 = 5 seconds, so the text is "02:05".
					tvAudioTime.text = String.format("%02d:%02d",
							TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.duration.toLong()),
							TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.duration.toLong()) -
									TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.duration.toLong()))
					)
					// Each play tap rebuilds the player from the file, continuing from
					// lengthMedia.
					playSound.setOnClickListener {
						initMediaPlayer(file.absolutePath)
						playSound.visibility = View.GONE
						pauseSound.visibility = View.VISIBLE
						mediaPlayer.start()
						// On completion the position goes back to 0, so the next play starts from
						// the beginning.
						mediaPlayer.setOnCompletionListener {
							playSound.visibility = View.VISIBLE
							pauseSound.visibility = View.GONE
							lengthMedia = 0
							it.stop()
						}
					}
					pauseSound.setOnClickListener {
						mediaPlayer.pause()
						// The position is stored so the next initMediaPlayer call can seek back to
						// it.
						lengthMedia = mediaPlayer.currentPosition
						playSound.visibility = View.VISIBLE
						pauseSound.visibility = View.GONE
					}

				}
			}
		}
	}

	/**
	 * The adapter gets the presenter's photo list, and the attach button is then updated to match
	 * its new size.
	 */
	override fun setupPhoto(photos: MutableList<Uri>) {
		photoAdapter.replace(photos)
		checkAttachmentPhoto()
	}

	/**
	 * After a message is sent or the appeal is closed, both the reply box and the resolved prompt
	 * are hidden.
	 */
	override fun updateUserAppealUI() {
		clSendMessage.gone()
		clResolvedProblem.gone()
	}

	/**
	 * This only changes the send icon; ivSend's listener still sends when photos are attached
	 * without text.
	 */
	override fun validateForm() {
		if (etMessage.text!!.isEmpty()) {
			ivSend.setImageResource(R.drawable.ic_send_circle_disable)
		} else {
			ivSend.setImageResource(R.drawable.ic_send_circle)
		}
	}

	private fun initViews() {
		ivClose.setOnClickListener {
			onBackPressed()
		}
		// A missing key reads as 0, but an intent with no extras makes the !! below throw.
		val appealId = intent?.extras?.getLong("EXTRA_KEY_APPEAL")
		presenter.userAppeal(appealId!!)
		bottomSheetChooseImage = BottomSheetBehavior.from(bottom_sheet_image)
		tvCamera.setOnClickListener {
			checkCameraPermission()
		}
		tvGallery.setOnClickListener {
			openGallery()
		}

		btnCancel.setOnClickListener { bottomSheetChooseImage.state = BottomSheetBehavior.STATE_COLLAPSED }
		ivAttachmentPhoto.setOnClickListener {
			bottomSheetState()
		}

		photoAdapter = CommentPhotoAdapter()
		rvCommentPhotos.adapter = photoAdapter

		// A removed photo is reported to the presenter.
		onRemoveListener = {
			presenter.onPhotoRemoved(it)
		}

		etMessage.addTextChangedListener(object : TextWatcher {
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				validateForm()
			}

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

			override fun afterTextChanged(s: Editable?) {}
		})
	}

	/**
	 * Permissions are checked in order: camera, then storage, and only then is the camera
	 * launched. Each missing step shows its screen, whose button requests that permission, and the
	 * result comes back here.
	 */
	private fun checkCameraPermission() {
		if (!PermissionUtils.isPermissionGranted(this, CAMERA)) {
			screenPhotoPermission.gone()
			screenCameraPermission.show()
			btnAllowCamera.setOnClickListener {
				PermissionUtils.requestPermission(this, CAMERA, PERMISSIONS_REQUEST_CODE_CAMERA)
			}
		} else if (!PermissionUtils.isPermissionGranted(this, WRITE_EXTERNAL_STORAGE)) {
			screenCameraPermission.gone()
			screenPhotoPermission.show()
			btnAllowStorage.setOnClickListener {
				PermissionUtils.requestPermission(this, WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_CODE_STORAGE)
			}
		} else {
			screenCameraPermission.gone()
			screenPhotoPermission.gone()
			photoFileUri = makePhoto()
		}
	}

	/**
	 * The badge counts the photos plus one for an audio comment; for example, 3 photos with audio
	 * show "4". With no attachments the row is hidden.
	 */
	private fun checkAttachment(userAppeal: UserAppeal) {
		var countAttachment = 0
		if (!userAppeal.photos.isNullOrEmpty()) {
			countAttachment = userAppeal.photos.size
			val photoAdapter = PhotoAdapter()
			recyclerViewPhotos.adapter = photoAdapter
			photoAdapter.replace(userAppeal.photos)
		}
		if (userAppeal.audioComment != null) countAttachment += 1
		if (countAttachment == 0) llAttachment.gone()
		else {
			tvCountAttachment.text = countAttachment.toString()
			llAttachment.setOnClickListener {
				if (!isOpen) {
					ivArrow.setImageResource(R.drawable.ic_arrow_down)
					if (!userAppeal.photos.isNullOrEmpty()) photosContainer.show()
					if (userAppeal.audioComment != null) voiceMessageLayout.show()
				} else {
					ivArrow.setImageResource(R.drawable.ic_arrow_right)
					photosContainer.gone()
					voiceMessageLayout.gone()
				}
				isOpen = !isOpen
			}
		}
	}

	/**
	 * A state that matches none of the names leaves tvStatus unchanged.
	 */
	private fun setStateStyle(state: String) {
		when {
			state.toLowerCase() == State.NEW.name.toLowerCase() -> {
				tvStatus.text = getString(R.string.request)
				setBackground(R.color.new_request)
			}
			state.toLowerCase() == State.ENQUIRY.name.toLowerCase() -> {
				tvStatus.text = getString(R.string.enquiry)
				setBackground(R.color.enquiry_request)
			}
			state.toLowerCase() == State.REVIEW.name.toLowerCase() -> {
				tvStatus.text = getString(R.string.review)
				setBackground(R.color.review_request)
			}
			state.toLowerCase() == State.RESOLVED.name.toLowerCase() -> {
				tvStatus.text = getString(R.string.resolved)
				setBackground(R.color.resolved_request)
			}
			state.toLowerCase() == State.CLOSED.name.toLowerCase() -> {
				tvStatus.text = getString(R.string.closed)
				setBackground(R.color.closed_request)
			}
		}
	}

	/**
	 * On API 23 and later the view's own tint list is used; on older versions the support tint
	 * list is used.
	 */
	private fun setBackground(@ColorRes color: Int) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			tvStatus.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, color))
		} else {
			tvStatus.supportBackgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, color))
		}
	}

	private fun bottomSheetState() {
		if (bottomSheetChooseImage.state != BottomSheetBehavior.STATE_EXPANDED) {
			bottomSheetChooseImage.state = BottomSheetBehavior.STATE_EXPANDED
		} else bottomSheetChooseImage.state = BottomSheetBehavior.STATE_COLLAPSED
	}

	/**
	 * The attach button is hidden once 5 or more photos are attached.
	 */
	private fun checkAttachmentPhoto() {
		if (photoAdapter.itemCount > 4) ivAttachmentPhoto.visibility = View.GONE else ivAttachmentPhoto.visibility = View.VISIBLE
	}

	companion object {
		private const val MAX_LINES_COLLAPSE = 4
		private const val MAX_LINES_EXPAND = 20
	}
}
