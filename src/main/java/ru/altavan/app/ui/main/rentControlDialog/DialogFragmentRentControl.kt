/*
 * Shows a full-screen dialog for running a current rental: it unpacks ActivityData from its
 * arguments JSON, hands it to the presenter, and then renders whatever the presenter pushes back
 * through RentControlView callbacks. setup draws the vehicle number, icon and status frame.
 * updateRentConditionState sets the pause, resume, waiting and cancel buttons and the bonus or
 * penalty zone badge. Ending a rent works by holding an animated button until its animation ends.
 * The Ninebot lock state lives in ninebotLockState, which onNinebotLockClosed writes; each later
 * updateRentConditionState reapplies it over the status-based button layout. Build the dialog
 * through newInstance, because onViewCreated requires the arguments bundle.
 */
package ru.altavan.app.ui.main.rentControlDialog

import android.animation.AnimatorInflater
import android.app.AlertDialog
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.redmadrobot.inputmask.helper.Mask
import com.redmadrobot.inputmask.model.CaretString

import io.reactivex.disposables.Disposable

import moxy.presenter.InjectPresenter

import org.jetbrains.anko.intentFor

import ru.altavan.app.App
import ru.altavan.app.GlideApp
import ru.altavan.app.R
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.LockDriver
import ru.altavan.app.data.api.model.LockType
import ru.altavan.app.data.api.model.RentFinishingZoneCondition
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.ui.base.BaseDialogFragment
import ru.altavan.app.ui.dialog.DialogFragmentScooterLockCode
import ru.altavan.app.ui.main.alarmMode.AlarmPaymentActivity
import ru.altavan.app.ui.main.bicycleFinishRentHintDialog.BicycleFinishRentHintDialog
import ru.altavan.app.ui.main.scooterPrepareInstruction.DgFragmentScooterCodeStartRentInstruction
import ru.altavan.app.ui.main.scooterPrepareInstruction.DgFragmentScooterElectroStartRentInstruction
import ru.altavan.app.ui.main.scooterRentFinish.VehicleRentFinishActivity
import ru.altavan.app.ui.main.scooterWaitingInstruction.DialogFragmentScooterElectroWaitingInstruction
import ru.altavan.app.ui.main.scooterWaitingInstruction.DialogFragmentScooterWaitingInstruction
import ru.altavan.app.utils.NumberFormatter
import ru.altavan.app.utils.TraceIdUtil

class DialogFragmentRentControl: BaseDialogFragment(), RentControlView {

    /**
     * Assigned by Moxy through DialogFragmentRentControl$$PresentersBinder, which creates a new
     * RentControlPresenter for this view.
     */
    @InjectPresenter
    lateinit var presenter: RentControlPresenter

    /**
     * Disposed and set back to null in onPause when it is non-null.
     */
    private var finishRentTimer: Disposable? = null

    /**
     * Текущее состояние замка самоката Ninebot ("OPENED" или "CLOSED").
     * В случае неизвестного состояния - пустое.
     */
    private var ninebotLockState: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_rent_control, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The payload travels as a JSON string in the arguments (see newInstance); arguments!!
        // throws if the fragment was created without newInstance, for example with a bare
        // constructor.
        val activityData = Gson().fromJson(arguments!!.getString(EXTRA_ACTIVITY_DATA_JSON), ActivityData::class.java)
        presenter.onAttach(activityData)

        // The Electro branch hides the code button and relabels it "open lock", but the
        // useLockCode check below sets visibility again. So an Electro lock with useLockCode true
        // ends up showing the button with the new label, and tapping it resumes the rent rather
        // than showing a code.
        if (activityData.lockType != null) {
            when (activityData.lockType) {
                LockType.Electro -> {
                    requireView().findViewById<LinearLayout>(R.id.showLockCodeButton)!!.visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.titleBtnLockCode)!!.text =
                        getString(R.string.open_lock)
                }
                else -> {}
            }
        }

        if (activityData.useLockCode) {
            requireView().findViewById<LinearLayout>(R.id.showLockCodeButton)!!.visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.showLockCodeButton)!!.visibility = View.GONE
        }

        // The same button has two roles: for an Electro lock it resumes the rent, and for every
        // other lock type it asks the presenter to show the lock code.
        requireView().findViewById<LinearLayout>(R.id.showLockCodeButton)!!.setOnClickListener {
            if (activityData.lockType == LockType.Electro) {
                presenter.onResumeRentClick()
            } else {
                presenter.onShowLockCodeClick()
            }
        }
        requireView().findViewById<LinearLayout>(R.id.resumeRentButton)!!.setOnClickListener { presenter.onResumeRentClick() }
        requireView().findViewById<LinearLayout>(R.id.waitingButton)!!.setOnClickListener { presenter.onWaitingClick() }
        requireView().findViewById<Button>(R.id.cancelButton)!!.setOnClickListener { dismiss() }
        requireView().findViewById<Button>(R.id.nextNinbotHintButton2)!!.setOnClickListener { hideNinebotVideoInstruction() }

        // A payment alert opens only if the alarm text is non-empty, the battery is not low, the
        // text contains "Payment", the config flag allows payment alerts, and the text does not
        // contain "Zone". For example, "Payment" opens AlarmPaymentActivity, while "PaymentZone"
        // or "" do not.
        val alarm = activityData.alarm
        if (alarm != null) {
            if (alarm.isNotEmpty() && !activityData.isLowBattery()) {
                if (alarm.contains("Payment") && ConfigRepositoryProvider.instance.getIsShowPaymentAlert()) {
                    if (!alarm.contains("Zone")) {
                        val intent = Intent(context!!, AlarmPaymentActivity::class.java)
                        intent.putExtra(
                            "ALARM_KEY_NUMBER_VEHICLE",
                            activityData.vehicle.vehicleInfo.identifier
                        )
                        startActivity(intent)
                    }
                }
            }
        }

    }

    /**
     * Builds the hold-to-finish control. A touch-down starts the animated drawable and raises
     * isFinishPressed; a release or cancel stops it and clears the flag. The end callback calls
     * onFinishRentClick only while the flag is still set, so the rent ends only if the finger
     * stays down for the whole animation. Each call makes a new drawable and replaces the touch
     * listener, and updateRentConditionState calls it in every status branch.
     */
    private fun setUpHoldToFinishButton() {
        var isFinishPressed = false
        val animatedFinishRentDrawable = AnimatedVectorDrawableCompat.create(context!!, R.drawable.ic_finish_rent_button_anim)!!
        // isFinishPressed is a local captured by both the callback and the touch listener, so that
        // pair shares it and a later call of this method starts with a fresh flag.
        animatedFinishRentDrawable.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                if (isFinishPressed) {
                    presenter.onFinishRentClick()
                }
            }
        })
        requireView().findViewById<ImageView>(R.id.finishRentButton)!!.setImageDrawable(
            animatedFinishRentDrawable
        )
        requireView().findViewById<ImageView>(R.id.finishRentButton)!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // Only down, up and cancel are handled; other actions return false, so they are
                // not consumed.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        Toast.makeText(requireActivity(), R.string.finish_rent_button_fold_to_complete_label, Toast.LENGTH_LONG).apply { show() }.show()
                        isFinishPressed = true
                        requireView().findViewById<TextView>(R.id.finishRentButtonLabel)!!.text =
                            getString(R.string.finish_rent_button_fold_to_complete_label)
                        animatedFinishRentDrawable.start()
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        isFinishPressed = false
                        requireView().findViewById<TextView>(R.id.finishRentButtonLabel)!!.text =
                            getString(R.string.finish_rent_button_label)
                        animatedFinishRentDrawable.stop()
                    }
                    else -> return false
                }
                // Consuming ACTION_DOWN is what makes the view keep receiving the matching
                // ACTION_UP or ACTION_CANCEL that stops the animation.
                return true
            }
        })
    }

    override fun onResume() {
        // Stretches the dialog window to match the parent in both directions before the base
        // onResume runs.
        val params = dialog?.window?.attributes
        params?.width = WindowManager.LayoutParams.MATCH_PARENT
        params?.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog?.window?.attributes = params

        super.onResume()
    }

    override fun onPause() {
        // Stops any playing Ninebot hint video, so it does not run while the dialog is paused.
        hideNinebotVideoInstruction()
        finishRentTimer?.let {
            it.dispose()
            finishRentTimer = null
        }
        super.onPause()
    }

    /**
     * Called by the presenter to draw the vehicle header: type-specific icon and number mask,
     * status frame, then the shared condition state and the vehicle photo.
     */
    override fun setup(activityData: ActivityData,
                       rentFinishingCondition: RentFinishingZoneCondition) {

        when (activityData.vehicle.model.type) {

            VehicleModel.Type.Scooter -> {
                requireView().findViewById<ImageView>(R.id.vehicleIconImageView)!!.setImageResource(R.drawable.ic_scooter)
                // The mask "[000000]" lays out the identifier as up to six digits, with the caret
                // placed at the end of the identifier.
                requireView().findViewById<TextView>(R.id.vehicleNumberTextView)!!.text = Mask("[000000]").apply(
                    CaretString(
                        activityData.vehicle.vehicleInfo.identifier,
                        activityData.vehicle.vehicleInfo.identifier.length
                    ),
                    false
                ).formattedText.string
            }
            VehicleModel.Type.FreeFloat -> {
                // The mask "[0000]-[0000]" splits the identifier into two groups of four digits,
                // so "12345678" is shown as "1234-5678".
                requireView().findViewById<TextView>(R.id.vehicleNumberTextView)!!.text = Mask("[0000]-[0000]").apply(
                    CaretString(
                        activityData.vehicle.vehicleInfo.identifier,
                        activityData.vehicle.vehicleInfo.identifier.length
                    ),
                    false
                ).formattedText.string
                requireView().findViewById<ImageView>(R.id.vehicleIconImageView)!!.setImageResource(R.drawable.ic_bike)

                // FreeFloat vehicles never show the lock-code button here, whatever onViewCreated
                // decided from useLockCode.
                requireView().findViewById<LinearLayout>(R.id.showLockCodeButton)!!.visibility = View.GONE
            }
            else -> {}

        }


        // ORDERED gets the "ordered" frame backgrounds; every other status, including WAITING,
        // gets the "booked" ones.
        when (activityData.status) {
            ActivityStatus.ORDERED -> {
                requireView().findViewById<ImageView>(R.id.vehicleIconImageView)!!.background =
                    ContextCompat.getDrawable(context!!, R.drawable.vehicle_number_frame_icon_ordered)
                requireView().findViewById<TextView>(R.id.vehicleNumberTextView)!!.background =
                    ContextCompat.getDrawable(context!!, R.drawable.vehicle_number_frame_text_ordered)
            }
            else -> {
                requireView().findViewById<ImageView>(R.id.vehicleIconImageView)!!.background =
                    ContextCompat.getDrawable(context!!, R.drawable.vehicle_number_frame_icon_booked)
                requireView().findViewById<TextView>(R.id.vehicleNumberTextView)!!.background =
                    ContextCompat.getDrawable(context!!, R.drawable.vehicle_number_frame_text_booked)
            }
        }

        updateRentConditionState(activityData, rentFinishingCondition)

        // With a null imgUrl the image view is left as it is. Otherwise the URL is server_prefix +
        // photos_url + imgUrl, a colored spinner is shown while loading, and ic_error is shown if
        // loading fails.
        activityData.vehicle.model.imgUrl?.let { imgUrl ->
            val circularProgressDrawable = CircularProgressDrawable(requireView().findViewById<ImageView>(R.id.vehicleImage)!!.context)
            circularProgressDrawable.setColorFilter(ContextCompat.getColor(requireView().findViewById<ImageView>(R.id.vehicleImage)!!.context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
            circularProgressDrawable.strokeWidth = 5f
            circularProgressDrawable.centerRadius = 30f
            circularProgressDrawable.start()

            GlideApp.with(requireView().findViewById<ImageView>(R.id.vehicleImage)!!.context)
                .load(App.context.getString(R.string.server_prefix) + App.context.getString(R.string.photos_url) + imgUrl)
                .apply(RequestOptions()
                    .placeholder(circularProgressDrawable)
                    .error(R.drawable.ic_error))
                .into(requireView().findViewById<ImageView>(R.id.vehicleImage)!!)
        }
    }

    /**
     * Works in three passes whose order matters: the activity status picks the pause and finish
     * buttons, then a known Ninebot lock state overrides the resume and waiting buttons, and last
     * the finish-zone condition fills the badge and the hint.
     */
    override fun updateRentConditionState(activityData: ActivityData,
                                          rentFinishingCondition: RentFinishingZoneCondition) {

        // Outside WAITING the resume button is hidden and the waiting button is shown, and the
        // cancel button's visibility is left as it was.
        when (activityData.status) {
            ActivityStatus.WAITING -> {
                // Отображаем кнопку продолжения аренды
                requireView().findViewById<LinearLayout>(R.id.resumeRentButton)!!.visibility = View.VISIBLE

                // В зависимости от наличия подтверждающего действия меняем
                // набор доступных действий во время паузы
                if (activityData.waitingNotConfirmed
                        && activityData.vehicle.model.type == VehicleModel.Type.FreeFloat) {

                    isCancelable = false    // Запрещаем закрытие экрана

                    // The hold-to-finish button is rebuilt in both WAITING sub-cases as well as
                    // outside WAITING.
                    setUpHoldToFinishButton()
                    requireView().findViewById<LinearLayout>(R.id.waitingButton)!!.visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.cancelButton)!!.visibility = View.GONE

                } else {

                    isCancelable = true
                    setUpHoldToFinishButton()
                    requireView().findViewById<LinearLayout>(R.id.waitingButton)!!.visibility = View.GONE
                    requireView().findViewById<Button>(R.id.cancelButton)!!.visibility = View.VISIBLE
                }
            }
            else -> {
                isCancelable = true
                setUpHoldToFinishButton()
                requireView().findViewById<LinearLayout>(R.id.resumeRentButton)!!.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.waitingButton)!!.visibility = View.VISIBLE
            }
        }

        // An empty ninebotLockState (unknown), or any value other than these two, leaves the
        // status-based buttons untouched. "CLOSED" offers resume only, and "OPENED" offers waiting
        // only.
        when (ninebotLockState) {
            "CLOSED" -> {
                requireView().findViewById<LinearLayout>(R.id.resumeRentButton)!!.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.waitingButton)!!.visibility = View.GONE
            }
            "OPENED" -> {
                requireView().findViewById<LinearLayout>(R.id.resumeRentButton)!!.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.waitingButton)!!.visibility = View.VISIBLE
            }
        }


        // Each zone case sets the finish views and the badge group. Only the two outside-zone
        // cases hide the finish views, which stay INVISIBLE so the layout keeps their space.
        when (rentFinishingCondition) {
            is RentFinishingZoneCondition.InRentEndZone -> {
                requireView().findViewById<Group>(R.id.finishRentViewsGroup)!!.visibility = View.VISIBLE

                requireView().findViewById<Group>(R.id.zoneFinishConditionGroup)!!.visibility = View.GONE

                // A scooter with a non-empty zone description shows that description in bold;
                // otherwise the generic end-zone hint is shown in normal type.
                val hintText = if(rentFinishingCondition.descriptionEndZone.isNotEmpty() && VehicleModel.Type.Scooter == rentFinishingCondition.transportType) {
                    requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.setTypeface(null, Typeface.BOLD)
                    rentFinishingCondition.descriptionEndZone
                }else {
                    requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.setTypeface(null, Typeface.NORMAL)
                    getString(R.string.finish_rent_zone_condition_end_zone)
                }

                requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.text = hintText
            }
            is RentFinishingZoneCondition.InBonusZone -> {
                requireView().findViewById<Group>(R.id.finishRentViewsGroup)!!.visibility = View.VISIBLE

                requireView().findViewById<Group>(R.id.zoneFinishConditionGroup)!!.visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.bonusBadgeTextView)!!.text = rentFinishingCondition.bonusData.getValueFormatted()

                // A zero bonus hides the hint but keeps its space, because the view is made
                // INVISIBLE rather than GONE.
                if (rentFinishingCondition.bonusData.value == 0.0) {
                    requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.visibility = View.INVISIBLE
                }

                DrawableCompat.setTint(requireView().findViewById<TextView>(R.id.bonusBadgeTextView)!!.background, ContextCompat.getColor(context!!, R.color.green))
                DrawableCompat.setTint(requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.background, ContextCompat.getColor(context!!, R.color.green))


                // The highlight is scaled up before the bonus animator starts, so the animation
                // begins from this enlarged size.
                requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.scaleX = 1.62f
                requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.scaleY = 1.9f
                AnimatorInflater.loadAnimator(requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.context, R.animator.bagde_bonus_animator).also {
                    it.setTarget(requireView().findViewById<View>(R.id.bonusBadgeHighlightView))
                    it.start()
                }

                // The plural form is chosen from the bonus truncated to an integer, so 2.5 picks
                // the form for 2, while the formatted number itself is passed as the format
                // argument.
                val plurValue = resources.getQuantityString(R.plurals.bonuses_plural, rentFinishingCondition.bonusData.value.toInt(), NumberFormatter.format("###,###.##", rentFinishingCondition.bonusData.value).toString())

                val fullTextString = if(rentFinishingCondition.descriptionEndZone.isNotEmpty() && VehicleModel.Type.Scooter == rentFinishingCondition.transportType) {
                    requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.setTypeface(null, Typeface.BOLD)
                    rentFinishingCondition.descriptionEndZone
                }else {
                    requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.setTypeface(null, Typeface.NORMAL)
                    getString(R.string.finish_rent_zone_condition_in_bonus_zone, plurValue)
                }

                val spannable = SpannableString(fullTextString)

                // Bolds from lastIndex - plurValue.length through the end, which is the last
                // plurValue.length + 1 characters. For example, a 20-character text with a
                // 9-character plurValue bolds indexes 10 to 19. When the text is the scooter
                // description and is shorter than plurValue, coerceAtLeast(0) keeps the start
                // valid, and the whole text is bolded.
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    (fullTextString.lastIndex - plurValue.length).coerceAtLeast(0),
                    fullTextString.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.text =
                    spannable

            }
            is RentFinishingZoneCondition.InPenaltyZone -> {
                requireView().findViewById<Group>(R.id.finishRentViewsGroup)!!.visibility = View.VISIBLE

                requireView().findViewById<Group>(R.id.zoneFinishConditionGroup)!!.visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.bonusBadgeTextView)!!.text = rentFinishingCondition.fineData.getValueFormatted()

                DrawableCompat.setTint(requireView().findViewById<TextView>(R.id.bonusBadgeTextView)!!.background, ContextCompat.getColor(context!!, R.color.red))
                DrawableCompat.setTint(requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.background, ContextCompat.getColor(context!!, R.color.red))

                AnimatorInflater.loadAnimator(requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.context, R.animator.bagde_cut_penalty_animator).also {
                    it.setTarget(requireView().findViewById<View>(R.id.bonusBadgeHighlightView))
                    it.start()
                }

                // The same formatted fine that is shown in the badge is measured for the bold span
                // below, so the span covers the fine at the end of the penalty message.
                val fineValue = rentFinishingCondition.fineData.getValueFormatted()

                val fullTextString = if(rentFinishingCondition.descriptionEndZone.isNotEmpty() && VehicleModel.Type.Scooter == rentFinishingCondition.transportType) {
                    requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.setTypeface(null, Typeface.BOLD)
                    rentFinishingCondition.descriptionEndZone
                }else {
                    requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.setTypeface(null, Typeface.NORMAL)
                    getString(R.string.finish_rent_zone_condition_in_penalty_zone, fineValue)
                }

                val spannable = SpannableString(fullTextString)

                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    (fullTextString.lastIndex - fineValue.length).coerceAtLeast(0),
                    fullTextString.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.text = spannable
            }
            // Both outside-zone cases are treated alike: a red badge with the outside-of-end-zone
            // hint, the penalty animator, a fixed hint text in normal type, and the finish views
            // made invisible.
            RentFinishingZoneCondition.OutsideOfEndZone,
            RentFinishingZoneCondition.OutsideOfUseZone -> {

                requireView().findViewById<Group>(R.id.zoneFinishConditionGroup)!!.visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.bonusBadgeTextView)!!.text = getText(R.string.outside_of_end_zone_hint)

                DrawableCompat.setTint(requireView().findViewById<TextView>(R.id.bonusBadgeTextView)!!.background, ContextCompat.getColor(context!!, R.color.red))
                DrawableCompat.setTint(requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.background, ContextCompat.getColor(context!!, R.color.red))

                AnimatorInflater.loadAnimator(requireView().findViewById<View>(R.id.bonusBadgeHighlightView)!!.context, R.animator.bagde_cut_penalty_animator).also {
                    it.setTarget(requireView().findViewById<View>(R.id.bonusBadgeHighlightView))
                    it.start()
                }

                requireView().findViewById<Group>(R.id.finishRentViewsGroup)!!.visibility = View.INVISIBLE


                requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.text =
                    getString(R.string.finish_rent_zone_condition_outside_of_end_zones)

                    requireView().findViewById<TextView>(R.id.zoneFinishConditionHintText)!!.setTypeface(null, Typeface.NORMAL)

            }
        }

        // The photo is loaded again here, so every condition update also reloads it, and setup
        // loads it twice in a row.
        activityData.vehicle.model.imgUrl?.let { imgUrl ->
            val circularProgressDrawable = CircularProgressDrawable(requireView().findViewById<ImageView>(R.id.vehicleImage)!!.context)
            circularProgressDrawable.setColorFilter(ContextCompat.getColor(requireView().findViewById<ImageView>(R.id.vehicleImage)!!.context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
            circularProgressDrawable.strokeWidth = 5f
            circularProgressDrawable.centerRadius = 30f
            circularProgressDrawable.start()

            GlideApp.with(requireView().findViewById<ImageView>(R.id.vehicleImage)!!.context)
                .load(App.context.getString(R.string.server_prefix) + App.context.getString(R.string.photos_url) + imgUrl)
                .apply(RequestOptions()
                    .placeholder(circularProgressDrawable)
                    .error(R.drawable.ic_error))
                .into(requireView().findViewById<ImageView>(R.id.vehicleImage)!!)
        }
    }

    /**
     * Shows the waiting-confirmation instruction for a non-Electro scooter; once it completes, the
     * presenter is told the waiting state is confirmed. The tag is the simple name of
     * DgFragmentScooterCodeStartRentInstruction, not of this dialog class.
     */
    override fun showWaitingConfirmationInstruction() {
        DialogFragmentScooterWaitingInstruction()
            .apply {
                setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_FullScreen)
                completeListener = {
                    this@DialogFragmentRentControl.presenter.onScooterWaitingConfirmed()
                }

                show(
                    this@DialogFragmentRentControl.activity!!.supportFragmentManager,
                    DgFragmentScooterCodeStartRentInstruction::class.java.simpleName
                )
            }
    }

    /**
     * Does the same for Electro locks; the dialog is tagged with
     * DgFragmentScooterElectroStartRentInstruction's simple name.
     */
    override fun showWaitingElectroConfirmationInstruction() {
        DialogFragmentScooterElectroWaitingInstruction()
            .apply {
                setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_FullScreen)
                completeListener = {
                    this@DialogFragmentRentControl.presenter.onScooterWaitingConfirmed()
                }

                show(
                    this@DialogFragmentRentControl.activity!!.supportFragmentManager,
                    DgFragmentScooterElectroStartRentInstruction::class.java.simpleName
                )
            }
    }

    /**
     * Shows the code in its own full-screen dialog on the activity's fragment manager; activity!!
     * throws if this fragment is detached.
     */
    override fun showLockCode(lockCode: String) {
        DialogFragmentScooterLockCode
                .newInstance(lockCode)
                .apply {
                    setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)

                    show(this@DialogFragmentRentControl.activity!!.supportFragmentManager,
                            DialogFragmentScooterLockCode::class.java.simpleName)
                }
    }

    override fun showVehicleRentFinishScreen(activityData: ActivityData) {

        // For the Ofo lock driver, the presenter's Ofo cleanup runs before the finish screen
        // starts.
        if (activityData.lockDriver == LockDriver.OfoLockDriver) {
            presenter.onDestroyOfo()
        }

        // The finish screen gets the vehicle, lock and status fields as extras.
        // extra_first_zone_use is the first entry of insideUseZones, or "" when that list is null
        // or empty.
        startActivity(
                requireActivity().intentFor<VehicleRentFinishActivity>(
                        "extra_vehicle_number" to activityData.vehicle.vehicleInfo.identifier,
                        "extra_vehicle_type" to activityData.vehicle.model.type,
                        "extra_vehicle_lock_type" to activityData.lockType,
                        "extra_vehicle_need_lock" to activityData.useLockCode,
                        "extra_vehicle_driver_type" to activityData.lockDriver,
                        "extra_vehicle_lock_code" to activityData.lockCode,
                        "extra_activity_status" to activityData.status,
                        "extra_first_zone_use" to (if (!activityData.vehicle.vehicleInfo.insideUseZones.isNullOrEmpty())
                            activityData.vehicle.vehicleInfo.insideUseZones.get(0)
                        else
                            "")))
        // The dialog closes only after the finish activity has been started.
        dismiss()
    }

    override fun showBicycleRentFinishHelp(activityData: ActivityData) {
        // Uses this fragment's own fragmentManager; when it is null, no hint is shown.
        fragmentManager?.let {
            val dialog = BicycleFinishRentHintDialog.newInstance(activityData)
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_FullScreen_TranslucentStatusBar)
            dialog.show(it, BicycleFinishRentHintDialog::class.java.simpleName)
        }
    }

    override fun prepareBluetooth() {
    }

    /**
     * Shows or removes the progress bar and the lock icon together; GONE frees their layout space.
     */
    override fun showBluetoothProgress(need: Boolean) {
        if (need){
            requireView().findViewById<ProgressBar>(R.id.progressBarIndeterminate2)!!.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imageViewLock2)!!.visibility = View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(R.id.progressBarIndeterminate2)!!.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imageViewLock2)!!.visibility = View.GONE
        }
    }

    override fun showLocationError() {
        // The BLE lock-open error message is shown with a trace id appended by TraceIdUtil.
        AlertDialog.Builder(context!!)
                .setTitle(R.string.attention_title_text)
                .setMessage(TraceIdUtil.appendTraceId(getString(R.string.ble_lock_open_error_message)))
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    /**
     * Plays the bundled raw hint video inside its container. The completion listener restarts
     * playback, so the clip loops until hideNinebotVideoInstruction stops it.
     */
    override fun showNinebotVideoInstruction() {
        requireView().findViewById<ConstraintLayout>(R.id.ninebotVideoHintContainerOnRentCtrl)!!.visibility = View.VISIBLE
        requireView().findViewById<VideoView>(R.id.ninebotVideoHintViewOnRentCtrl)!!.setVideoURI(Uri.parse("android.resource://${context!!.packageName}/${R.raw.ninebot_hint}"))
        requireView().findViewById<VideoView>(R.id.ninebotVideoHintViewOnRentCtrl)!!.setOnCompletionListener {
            requireView().findViewById<VideoView>(R.id.ninebotVideoHintViewOnRentCtrl)!!.start()
        }
        requireView().findViewById<VideoView>(R.id.ninebotVideoHintViewOnRentCtrl)!!.start()
    }

    override fun hideNinebotVideoInstruction() {
        // Returns early when the view is not in the layout. requireView itself still throws if the
        // fragment has no view.
        if(requireView().findViewById<VideoView>(R.id.ninebotVideoHintViewOnRentCtrl) == null) return

        // The container is hidden only while the video is playing; if the video is not playing,
        // the container keeps whatever visibility it has.
        if(requireView().findViewById<VideoView>(R.id.ninebotVideoHintViewOnRentCtrl)!!.isPlaying) {
            requireView().findViewById<VideoView>(R.id.ninebotVideoHintViewOnRentCtrl)!!.stopPlayback()
            requireView().findViewById<ConstraintLayout>(R.id.ninebotVideoHintContainerOnRentCtrl)!!.visibility = View.GONE
        }
    }

    override fun finish() {
        dismiss()
    }

    /**
     * Stores the reported state so that later updateRentConditionState calls reapply it. "CLOSED"
     * and "OPENED" change the buttons at once; any other value is stored but changes nothing here.
     */
    override fun onNinebotLockClosed(value: String) {
        ninebotLockState = value
        when (value) {
            "CLOSED" -> {
                requireView().findViewById<LinearLayout>(R.id.resumeRentButton)!!.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.waitingButton)!!.visibility = View.GONE
            }
            "OPENED" -> {
                requireView().findViewById<LinearLayout>(R.id.resumeRentButton)!!.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.waitingButton)!!.visibility = View.VISIBLE
            }
        }
    }

    companion object {

        private const val EXTRA_ACTIVITY_DATA_JSON = "extra_activity_data_json"

        /**
         * Creates the dialog with the activity serialized to JSON under EXTRA_ACTIVITY_DATA_JSON,
         * which onViewCreated parses back, and sets a no-title full-screen style with a
         * translucent status bar.
         */
        fun newInstance(activity: ActivityData): DialogFragmentRentControl {
            return DialogFragmentRentControl().apply bookActivity@{

                arguments = Bundle().apply bundle@{
                    putString(EXTRA_ACTIVITY_DATA_JSON, Gson().toJson(activity))
                }

                setStyle(DialogFragment.STYLE_NO_TITLE ,R.style.Dialog_FullScreen_TranslucentStatusBar)
            }
        }
    }
}
