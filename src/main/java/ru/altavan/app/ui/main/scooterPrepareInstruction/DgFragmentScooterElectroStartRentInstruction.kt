/*
 * Presents the acceleration step as a full-screen dialog, sets its title, text and done label from
 * string resources, and loops a bundled video until the button closes it. Playback starts once the
 * view exists, and each resume and pause of the fragment resumes and suspends it.
 */
package ru.altavan.app.ui.main.scooterPrepareInstruction

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.DialogFragment
import ru.altavan.app.R

class DgFragmentScooterElectroStartRentInstruction : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_scooter_prepare_instruction, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.titleTextView)!!.apply {
            text = getString(R.string.scooter_usage_instruction_step_acceleration_title)
        }

        requireView().findViewById<TextView>(R.id.instructionTextView)!!.apply {
            text = getString(R.string.scooter_usage_instruction_step_acceleration_text)
        }

        requireView().findViewById<Button>(R.id.nextButton)!!.apply {
            text = getString(R.string.scooter_prepare_done_button_label)
        }

        requireView().findViewById<VideoView>(R.id.instructionView)!!.apply {
            // The resource URI joins the scheme, the package name and the raw id, so no file path
            // is needed; context!! throws if the fragment has no host.
            setVideoURI(Uri.parse("android.resource://" + this@DgFragmentScooterElectroStartRentInstruction.context!!.packageName + "/" + R.raw.acceleration))
        }

        // Loop the video
        requireView().findViewById<VideoView>(R.id.instructionView)!!.apply {
            // Restarting from the completion listener makes the clip loop with no end, because a
            // VideoView stops once it reaches the end.
            setOnCompletionListener {
                requireView().findViewById<VideoView>(R.id.instructionView)!!.start()
            }
        }

        requireView().findViewById<VideoView>(R.id.instructionView)!!.apply {
            start()
        }

        requireView().findViewById<Button>(R.id.nextButton)!!.apply {
            setOnClickListener {
                dismiss()
            }
        }
    }

    override fun onResume() {
        // The window attributes must be written back with the assignment below for MATCH_PARENT to
        // apply; safe calls skip the resize when there is no dialog.
        val params = dialog?.window?.attributes

        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.MATCH_PARENT

        dialog?.window?.attributes = params

        super.onResume()

        requireView().findViewById<VideoView>(R.id.instructionView)!!.apply {
            resume()
        }
    }

    override fun onPause() {
        // The player is suspended before the superclass pause runs, so it is released while the
        // view is still there, and onResume reopens it.
        requireView().findViewById<VideoView>(R.id.instructionView)!!.apply {
            suspend()
        }

        super.onPause()
    }
}
