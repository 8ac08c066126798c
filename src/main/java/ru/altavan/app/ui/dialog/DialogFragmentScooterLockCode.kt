/*
 * Full-screen dialog that shows a four-character lock code, one character per text view, and
 * reports the OK press through an optional callback. newInstance stores the code in the arguments
 * bundle, and onViewCreated reads it back to fill the views. setOnFinishListener must be called
 * before the user presses OK for the callback to run.
 */
package ru.altavan.app.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ru.altavan.app.R

class DialogFragmentScooterLockCode : DialogFragment() {
    companion object {
        private const val EXTRA_LOCK_CODE = "extra_lock_code"

        /**
         * Use this factory so the code travels in the arguments bundle and is still there when the
         * fragment is re-created.
         */
        fun newInstance(lockCode: String): DialogFragmentScooterLockCode =
            DialogFragmentScooterLockCode().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_LOCK_CODE, lockCode)
                }
            }
    }

    private var onFinishListener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_scooter_lock_code, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val lockCode = arguments!!.getString(EXTRA_LOCK_CODE, "")
        // An empty or missing code leaves the digit views untouched. A non-empty code needs at
        // least four characters, and only the first four are shown: "1234" puts 1, 2, 3 and 4 in
        // order.
        if (!lockCode.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.lockCodeDigit1)!!.text = lockCode!![0].toString()
            requireView().findViewById<TextView>(R.id.lockCodeDigit2)!!.text = lockCode[1].toString()
            requireView().findViewById<TextView>(R.id.lockCodeDigit3)!!.text = lockCode[2].toString()
            requireView().findViewById<TextView>(R.id.lockCodeDigit4)!!.text = lockCode[3].toString()
        }

        requireView().findViewById<Button>(R.id.okButton)!!.setOnClickListener {
            // The listener runs before dismissal and is skipped if none was set.
            onFinishListener?.invoke()
            dismiss()
        }
    }

    override fun onResume() {
        val window = dialog?.window
        val params = window?.attributes
        // Stretches the dialog window to fill the screen before the base resume runs.
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog?.window?.attributes = params

        super.onResume()
    }

    fun setOnFinishListener(listener: () -> Unit) {
        onFinishListener = listener
    }
}
