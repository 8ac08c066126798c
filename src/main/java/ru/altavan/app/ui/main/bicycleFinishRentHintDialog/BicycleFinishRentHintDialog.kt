/*
 * Shows a full-screen hint while a bicycle rental is being finished, and switches its views as the
 * presenter reports progress. newInstance stores the ActivityData as Gson JSON in the arguments.
 * onViewCreated rebuilds it, passes it to the presenter, and picks a starting state: a Bluetooth
 * progress layout for Ofo locks, or a looping instruction video for other locks. The presenter
 * then calls setup with the zone condition to draw the bonus, penalty or outside-zone badge, and
 * calls the show* methods to toggle the button, the help texts and the progress layout. onResume
 * stretches the window and resumes the video, and onPause suspends it.
 */
package ru.altavan.app.ui.main.bicycleFinishRentHintDialog

import android.animation.AnimatorInflater
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.gson.Gson
import moxy.presenter.InjectPresenter
import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.LockDriver
import ru.altavan.app.data.api.model.RentFinishingZoneCondition
import ru.altavan.app.data.repository.OfoLockRepositoryProvider2
import ru.altavan.app.ui.base.BaseDialogFragment
import ru.altavan.app.utils.DialogUtil
import ru.altavan.app.utils.NumberFormatter

class BicycleFinishRentHintDialog : BaseDialogFragment(), BicycleFinishRentHintView {

    companion object {

        /**
         * Bundle key that newInstance writes and onViewCreated reads, so both must use this same
         * constant.
         */
        private const val EXTRA_ACTIVITY_DATA_JSON = "extra_activity_data_json"

        /**
         * Use this instead of the bare constructor: onViewCreated dereferences arguments with !!,
         * and a dialog built without them throws there.
         */
        fun newInstance(activity: ActivityData): BicycleFinishRentHintDialog {
            val bicycleFinishRentHintDialog = BicycleFinishRentHintDialog()
            val extras = Bundle()
            // JSON goes into the bundle rather than the object itself, so the data survives
            // fragment recreation as long as ActivityData round-trips through Gson.
            extras.putString(EXTRA_ACTIVITY_DATA_JSON, Gson().toJson(activity))
            bicycleFinishRentHintDialog.arguments = extras
            return bicycleFinishRentHintDialog
        }
    }

    private val REQUEST_ENABLE_BT: Int = 1

    /**
     * Filled in by the generated PresentersBinder through Moxy, not by this class.
     */
    @InjectPresenter
    lateinit var presenter: BicycleFinishRentHintPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_bicycle_finish_rent_hint, container)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Decoded before any listener is set, so the click handlers below and the presenter all
        // work on this one instance.
        val activityData = Gson().fromJson(arguments!!.getString(EXTRA_ACTIVITY_DATA_JSON), ActivityData::class.java)
        // Read once here, so the help dialog uses the value current when the view was created.
        val phoneForSupportMessage = App.phoneForSupportMessage
        presenter.onAttach(activityData)

        requireView().findViewById<Button>(R.id.helpButton)!!.setOnClickListener {
            DialogUtil.showHelpDialog(requireContext(), activityData, phoneForSupportMessage, true)
        }

        requireView().findViewById<ImageView>(R.id.closeButton)!!.setOnClickListener {
            presenter.onClloseClick()
        }

        requireView().findViewById<Button>(R.id.openLockViaBluetoothButton)!!.setOnClickListener {
            presenter.onOpenLockClick()
        }

        val vehicleNumber = activityData.vehicle.vehicleInfo.identifier

        // Ofo path: taken when the lock driver is Ofo or the repository reports a BLE controller
        // for this vehicle number. The help texts and buttons are hidden and only the progress
        // layout is shown, until the presenter calls showWaitForDevice or showBluetoothButton.
        if (activityData.lockDriver == LockDriver.OfoLockDriver || OfoLockRepositoryProvider2.instance.checkOfoBleController(vehicleNumber)) {
            requireView().findViewById<TextView>(R.id.lockCloseHelpText)!!.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.lockCloseHelpTextOFO)!!.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.bluetoothProgressLayout)!!.visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.helpButton)!!.visibility = View.GONE
            requireView().findViewById<Button>(R.id.openLockViaBluetoothButton)!!.visibility = View.GONE

        } else {
            // The URI points at a raw resource by package name and resource id; activity!! throws
            // if the fragment is no longer attached.
            requireView().findViewById<VideoView>(R.id.videoView)!!.setVideoURI(Uri.parse("android.resource://" + activity!!.packageName + "/" + R.raw.bluetooth_open_instructions))


            // Restarting on completion makes the instruction video loop for as long as the dialog
            // is shown.
            requireView().findViewById<VideoView>(R.id.videoView)!!.setOnCompletionListener {
                requireView().findViewById<VideoView>(R.id.videoView)!!.start()

            }
            requireView().findViewById<VideoView>(R.id.videoView)!!.start()

        }

    }

    /**
     * Sets the text first, so the view never appears with stale content.
     */
    override fun showOfoBleHelp() {
        requireView().findViewById<TextView>(R.id.lockCloseHelpTextOFO)!!.text = getString(R.string.bluetooth_open_finish_rent_hint)
        requireView().findViewById<TextView>(R.id.lockCloseHelpTextOFO)!!.visibility = View.VISIBLE
    }

    override fun finish() {
        dismiss()
    }

    /**
     * Widens the window to MATCH_PARENT in both directions so the dialog fills the screen. When
     * the dialog or its window is null, params stays null and nothing is applied.
     */
    override fun onResume() {
        val dialog = dialog
        var params: WindowManager.LayoutParams? = null

        if (null != dialog) {
            val window = dialog.window

            if (null != window) {
                params = window.attributes
            }
        }

        params?.width = WindowManager.LayoutParams.MATCH_PARENT
        params?.height = WindowManager.LayoutParams.MATCH_PARENT

        if (null != dialog) {
            val window = dialog.window
            if (null != window) {
                params?.let { window.setAttributes(it) }
            }
        }
        super.onResume()
        // Looked up in every lock path, so the layout must always contain videoView, including the
        // Ofo path where it is never started.
        requireView().findViewById<VideoView>(R.id.videoView)!!.resume()

    }

    override fun onPause() {
        // Suspends before super so playback resources are released while paused; the resume call
        // in onResume reloads them.
        requireView().findViewById<VideoView>(R.id.videoView)!!.suspend()
        super.onPause()
    }

    /**
     * Picks the badge and hint text by the condition subtype. A null condition, or one matching no
     * branch, leaves every view as it was.
     */
    override fun setup(activityData: ActivityData?, rentFinishingCondition: RentFinishingZoneCondition?) {

        // Inside an end zone there is no badge, only the plain hint text.
        if (rentFinishingCondition is RentFinishingZoneCondition.InRentEndZone) {
            requireView().findViewById<Group>(R.id.zoneFinishConditionGroup)!!.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.text = getString(R.string.finish_rent_zone_condition_end_zone)
        } else if (rentFinishingCondition is RentFinishingZoneCondition.InBonusZone) {
            requireView().findViewById<Group>(R.id.zoneFinishConditionGroup)!!.visibility = View.VISIBLE
            // Badge text is a plus sign and the formatted value; the badge background and its
            // highlight are tinted green below.
            requireView().findViewById<TextView>(R.id.bonusBadgeTextView)!!.text = "+${rentFinishingCondition.bonusData.getValueFormatted()}"

            DrawableCompat.setTint(requireView().findViewById<TextView>(R.id.bonusBadgeTextView)!!.background, ContextCompat.getColor(requireContext(), R.color.green))
            DrawableCompat.setTint(requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.background, ContextCompat.getColor(requireContext(), R.color.green))

            // Scale is set before the animator starts, so the bonus animation begins from this
            // enlarged size; the penalty branches do not set it.
            requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.scaleX = 1.95f
            requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.scaleY = 2.1f

            val animator = AnimatorInflater.loadAnimator(requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.context, R.animator.bagde_bonus_animator)
            animator.setTarget(requireView().findViewById<View>(R.id.bonusBadgeHighlightView))
            animator.start()

            // The plural form comes from the value truncated to Int, so 2.7 selects the form for
            // 2, while the displayed number comes from NumberFormatter.
            val bonusesText = resources.getQuantityString(R.plurals.bonuses_plural, rentFinishingCondition.bonusData.value.toInt(), "${NumberFormatter.format(value = rentFinishingCondition.bonusData.value)}")
            val bonusText = getString(R.string.finish_rent_zone_condition_in_bonus_zone, bonusesText)
            val bonusStyledText = SpannableString(bonusText)
            // The white span runs from bonusesText.length before the last index to the end of the
            // string. It lands on the bonus amount only if the string resource puts its argument
            // at the very end.
            bonusStyledText.setSpan(ForegroundColorSpan(Color.WHITE), bonusText.lastIndex - bonusesText.length, bonusText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.text = bonusStyledText
        } else if (rentFinishingCondition is RentFinishingZoneCondition.InPenaltyZone) {
            requireView().findViewById<Group>(R.id.zoneFinishConditionGroup)!!.visibility = View.VISIBLE
            // A penalty uses a minus prefix, red tint and the cut-penalty animator.
            requireView().findViewById<TextView>(R.id.bonusBadgeTextView)!!.text = "-${rentFinishingCondition.fineData.getValueFormatted()}"

            DrawableCompat.setTint(requireView().findViewById<TextView>(R.id.bonusBadgeTextView)!!.background, ContextCompat.getColor(requireContext(), R.color.red))
            DrawableCompat.setTint(requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.background, ContextCompat.getColor(requireContext(), R.color.red))

            val animator = AnimatorInflater.loadAnimator(requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.context, R.animator.bagde_cut_penalty_animator)
            animator.setTarget(requireView().findViewById<View>(R.id.bonusBadgeHighlightView))
            animator.start()

            val penaltyText = getString(R.string.finish_rent_zone_condition_in_penalty_zone, rentFinishingCondition.fineData.getValueFormatted())
            val penaltyTextStyled = SpannableString(penaltyText)
            // Same tail-span rule as the bonus case, measured with the formatted fine value
            // instead of a plural string.
            penaltyTextStyled.setSpan(ForegroundColorSpan(Color.WHITE), penaltyText.lastIndex - rentFinishingCondition.fineData.getValueFormatted().length, penaltyText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.text = penaltyTextStyled
        } else if (rentFinishingCondition == RentFinishingZoneCondition.OutsideOfEndZone || rentFinishingCondition == RentFinishingZoneCondition.OutsideOfUseZone) {
            requireView().findViewById<Group>(R.id.zoneFinishConditionGroup)!!.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.bonusBadgeTextView)!!.text = getText(R.string.outside_of_end_zone_hint)

            DrawableCompat.setTint(requireView().findViewById<TextView>(R.id.bonusBadgeTextView)!!.background, ContextCompat.getColor(requireContext(), R.color.red))
            DrawableCompat.setTint(requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.background, ContextCompat.getColor(requireContext(), R.color.red))

            val animator = AnimatorInflater.loadAnimator(requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.context, R.animator.bagde_cut_penalty_animator)
            animator.setTarget(requireView().findViewById<View>(R.id.bonusBadgeHighlightView))
            animator.start()
            requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.text = getString(R.string.finish_rent_zone_condition_outside_of_end_zones)
        }

    }

    override fun prepareBluetooth() {
    }


    /**
     * When showing the button, exceptions are discarded, so a call after the view is gone
     * (requireView throws then) does not crash. The hide branch has no such guard.
     */
    override fun showBluetoothButton(needShow: Boolean) {
        if (needShow) {
            try {
                requireView().findViewById<Button>(R.id.openLockViaBluetoothButton)!!.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.bluetoothProgressLayout)!!.visibility = View.GONE
            } catch (ex: Exception) {

            }
        } else {
            requireView().findViewById<Button>(R.id.openLockViaBluetoothButton)!!.visibility = View.GONE
        }
    }

    override fun showBluetoothProgress(need: Boolean) {

    }

    /**
     * needShow is ignored. Every call restores the full help state that the Ofo path hid, and
     * restarts the looping video.
     */
    override fun showWaitForDevice(needShow: Boolean) {
        requireView().findViewById<TextView>(R.id.lockCloseHelpText)!!.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.lockCloseHelpTextOFO)!!.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.bluetoothProgressLayout)!!.visibility = View.GONE
        requireView().findViewById<Button>(R.id.helpButton)!!.visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.openLockViaBluetoothButton)!!.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.lockCloseHelpTextOFO)!!.visibility = View.VISIBLE
        // Same looping setup as the non-Ofo branch of onViewCreated, so a device wait ends up on
        // the same screen.
        requireView().findViewById<VideoView>(R.id.videoView)!!.setVideoURI(Uri.parse("android.resource://" + activity!!.packageName + "/" + R.raw.bluetooth_open_instructions))


        requireView().findViewById<VideoView>(R.id.videoView)!!.setOnCompletionListener {
            requireView().findViewById<VideoView>(R.id.videoView)!!.start()

        }
        requireView().findViewById<VideoView>(R.id.videoView)!!.start()
    }

    /**
     * Only changes the progress layout and leaves the button and help texts as they are.
     */
    override fun showBluetoothConnectionProgress(needShow: Boolean) {
        if (needShow) {
            requireView().findViewById<LinearLayout>(R.id.bluetoothProgressLayout)!!.visibility = View.VISIBLE
        } else {

            requireView().findViewById<LinearLayout>(R.id.bluetoothProgressLayout)!!.visibility = View.GONE
        }
    }

    override fun showLocationError() {

    }
}
