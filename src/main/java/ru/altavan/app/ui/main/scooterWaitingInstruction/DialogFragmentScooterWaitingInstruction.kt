/*
 * Shows the scooter waiting instruction as a full-screen dialog whose video repeats until the user
 * leaves. The back image only dismisses, while the next button first calls completeListener and
 * then dismisses. onPause suspends the video, and onResume resumes it after widening the window to
 * match the parent.
 */
package ru.altavan.app.ui.main.scooterWaitingInstruction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.VideoView
import android.net.Uri

import androidx.fragment.app.DialogFragment

import ru.altavan.app.R

class DialogFragmentScooterWaitingInstruction : DialogFragment() {

    /**
     * Null unless the caller assigns it; it lives only in this instance, so it is not restored if
     * the fragment is recreated.
     */
    var completeListener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_scooter_waiting_instruction, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.backButton)!!.setOnClickListener {
            dismiss()
        }

        requireView().findViewById<VideoView>(R.id.instructionView)!!
                .setVideoURI(Uri.parse("android.resource://" + context!!.packageName + "/" + R.raw.scooter_waiting_instruction))

        requireView().findViewById<VideoView>(R.id.instructionView)!!
                .setOnCompletionListener {
                    requireView().findViewById<VideoView>(R.id.instructionView)!!.start()
                }

        requireView().findViewById<VideoView>(R.id.instructionView)!!
                .start()

        requireView().findViewById<Button>(R.id.nextButton)!!.setOnClickListener {
            completeListener?.invoke()
            dismiss()
        }
    }

    /**
     * Window size is set before super.onResume; with no dialog or window, the null-safe calls
     * leave the size unchanged.
     */
    override fun onResume() {
        val params = dialog?.window?.attributes
        params?.width = WindowManager.LayoutParams.MATCH_PARENT
        params?.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog?.window?.attributes = params

        super.onResume()

        // resume reloads the video after suspend in onPause released it.
        requireView().findViewById<VideoView>(R.id.instructionView)!!.resume()
    }

    override fun onPause() {
        requireView().findViewById<VideoView>(R.id.instructionView)!!.suspend()

        super.onPause()
    }
}
