/*
 * Collects a problem report and hands it to the presenter. The presenter pushes problem groups,
 * selected reason ids and photos into this view. The activity keeps per-group state in parallel
 * lists and forwards checks, photo actions and the send click back to the presenter. The transport
 * number is typed or filled from OpenByQrCodeProblemActivity, which is started for a result under
 * REQUEST_NUMBER. Photos come from the camera, or from the gallery when makePhoto gives no Uri.
 * They are rotated and encoded before reaching the presenter.
 */
package ru.altavan.app.ui.main.reportProblem

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_report_problem.*

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.altavan.app.R
import ru.altavan.app.data.api.model.UserProblem
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.bikeDamages.DamagesPhotoAdapter
import ru.altavan.app.utils.EncodeImageUtil
import ru.altavan.app.utils.FileUtil
import ru.altavan.app.utils.REQUEST_CODE_GALLERY
import ru.altavan.app.utils.makePhoto
import ru.altavan.app.utils.openGallery

const val EXTRA_TRANSPORT_NUMBER = "transport_number"
const val EXTRA_VEHICLE_TYPE = "vehicle_type"
const val EXTRA_IS_FROM_ORDER = "is_from_order"
const val REQUEST_NUMBER = 102

/**
 * Reports a problem: problem groups with their reasons, photos and a comment. Opened from the help
 * menu and the important news; EXTRA_TRANSPORT_NUMBER fills in the vehicle number.
 */
class ReportProblemActivity : BaseActivity(), ReportProblemView, UserProblemsAdapter.InteractionListener,
    DamagesPhotoAdapter.InteractionListener {

    @InjectPresenter
    lateinit var presenter: ReportProblemPresenter

    /**
     * The number extra may be absent (null). The location is read once, when Moxy builds the
     * presenter.
     */
    @ProvidePresenter
    fun providePresenter() = ReportProblemPresenter(AnalyticServiceProvider.instance,
        ConfigRepositoryProvider.instance, intent.getStringExtra(EXTRA_TRANSPORT_NUMBER),
        LocationRepositoryProvider.instance.getCurrentLocation())

    private var problems: List<UserProblem> = emptyList()
    /**
     * Parallel to problems, index for index: one open flag and one chosen-reason count per group.
     * Both lists go to the adapter once and are later cleared and refilled in place, so the
     * adapter keeps seeing the same list objects.
     */
    private val isShowSubCategory = ArrayList<Boolean>()
    private val counts = ArrayList<Int>()
    /**
     * Reason ids last reported by onCountRefresh. The adapter got the initial empty list in
     * onCreate, so later values reach it only as onShowSubCategory arguments.
     */
    private var selected: List<String> = emptyList()
    /**
     * -1 until a reason is checked or unchecked. After that it holds the inner index of the last
     * such click and is passed along on every rebind.
     */
    private var lastInnerPosition = -1
    private lateinit var problemsAdapter: UserProblemsAdapter
    private lateinit var photoAdapter: DamagesPhotoAdapter
    /**
     * Set by onPhotoAdd from makePhoto, or by a gallery result, and read in onActivityResult.
     */
    private var photoFileUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_problem)
        // Prefilled from the same extra the presenter received. A null extra leaves the field
        // empty.
        etTransportNumber.setText(intent.getStringExtra(EXTRA_TRANSPORT_NUMBER))
        btnScanNumber.setOnClickListener {
            startActivityForResult(Intent(this, OpenByQrCodeProblemActivity::class.java), REQUEST_NUMBER)
        }
        ivClose.setOnClickListener { exit() }
        problemsAdapter = UserProblemsAdapter(problems, this, isShowSubCategory, counts, selected)
        rvProblems.layoutManager = LinearLayoutManager(this)
        rvProblems.adapter = problemsAdapter
        photoAdapter = DamagesPhotoAdapter(mutableListOf(), this)
        rvPhotos.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvPhotos.adapter = photoAdapter
        btnSend.setOnClickListener {
            presenter.onSendClick(etTransportNumber.text.toString(), etComment.text.toString())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled scan, photo or gallery pick changes nothing.
        if (resultCode != Activity.RESULT_OK) return
        // The scanner hands back the number it read.
        if (requestCode == REQUEST_NUMBER) {
            etTransportNumber.setText(data?.getStringExtra(EXTRA_TRANSPORT_NUMBER))
            return
        }
        // A gallery result brings the picked Uri; a camera result keeps the one makePhoto gave.
        if (requestCode == REQUEST_CODE_GALLERY) data?.data?.let { photoFileUri = it }
        val uri = photoFileUri ?: return
        // decodeFile returns null when the rotated file cannot be decoded, and then no photo is
        // added.
        val bitmap = BitmapFactory.decodeFile(FileUtil.rotatePhoto(this, uri).path)
        if (bitmap != null) {
            presenter.onTakePhoto(uri, EncodeImageUtil.encodeImageWithSize(bitmap, presenter.getWidthPhoto()))
        }
    }

    override fun showAddress(address: String) {
        tvAddress.text = address
    }

    override fun showAvailableProblems(problemsList: List<UserProblem>) {
        problems = problemsList
        isShowSubCategory.clear()
        counts.clear()
        // Every group starts closed with zero chosen reasons.
        problemsList.forEach { isShowSubCategory += false; counts += 0 }
        problemsAdapter.setupDataSet(problemsList)
    }

    override fun onTitleClicked(isOpen: Boolean, position: Int) {
        // position indexes counts, so it must fall within the groups set by showAvailableProblems.
        problemsAdapter.onShowSubCategory(isOpen, position, counts[position], selected, lastInnerPosition)
    }

    override fun onShowHint(locationOnScreen: IntArray, hint: String) {
        Toast.makeText(this, hint, Toast.LENGTH_LONG).show()
    }

    override fun onChecked(id: String, innerPosition: Int) {
        lastInnerPosition = innerPosition
        presenter.onChecked(id)
    }

    override fun onUnChecked(id: String, innerPosition: Int) {
        lastInnerPosition = innerPosition
        presenter.onUnChecked(id)
    }

    /**
     * Recounts the chosen reasons of each group; only groups whose count changed are rebound.
     */
    override fun onCountRefresh(list: List<String>) {
        selected = list
        problems.forEachIndexed { i, problem ->
            val count = problem.reasons.count { list.contains(it.id) }
            // Example: a group with reasons a, b and c, and a list of [a, c], gives count 2. The
            // group is rebound only if counts[i] is not 2.
            if (count != counts[i]) {
                problemsAdapter.onShowSubCategory(isShowSubCategory[i], i, count, selected, lastInnerPosition)
            }
        }
    }

    override fun enableSendButton(isEnabled: Boolean) {
        btnSend.isEnabled = isEnabled
    }

    override fun onPhotoAdd() {
        photoFileUri = makePhoto()
        // No camera app: the photo is picked from the gallery instead.
        if (photoFileUri == null) openGallery()
    }

    override fun onPhotoRemove(pos: Int) {
        presenter.onPhotoRemoved(pos)
    }

    override fun setupPhoto(photos: List<Uri>) {
        photoAdapter.setupDataSet(photos.toMutableList())
    }

    override fun onPhotoAdded() {
        // Shows the last photo in the list.
        rvPhotos.scrollToPosition(photoAdapter.itemCount - 1)
    }

    override fun onPhotoRemoved(position: Int) {}

    override fun setupVehicleType(vehicleType: VehicleModel.Type?) {}

    /**
     * Called by the presenter: thanks the user and closes the screen.
     */
    override fun closeScreen() {
        Toast.makeText(this, R.string.thanks, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun exit() {
        finish()
    }

    override fun savedEmailSuccess() {}
}
