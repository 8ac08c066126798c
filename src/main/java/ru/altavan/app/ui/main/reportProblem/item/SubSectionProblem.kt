/*
 * Binds one reason row: its description, a checkbox that is ticked when the reason's id is among
 * the selected ids, and an optional help icon. Checkbox changes are reported to the listener with
 * the reason id and the row's adapter position. Checking a reason that has a non-empty title also
 * requests its hint.
 */
package ru.altavan.app.ui.main.reportProblem.item

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hbb20.R

import ru.altavan.app.data.api.model.UserProblemReason
import ru.altavan.app.utils.show

class SubSectionProblem(
    itemView: View?,
    private var callback: SubCategoryProblemsAdapter.InteractionListenerSubCategory?
) : RecyclerView.ViewHolder(itemView!!) {

    private lateinit var checked: Pair<Boolean, Int>
    private val title: TextView = itemView!!.findViewById(R.id.title)!!
    private val checkbox: CheckBox = itemView!!.findViewById(ru.altavan.app.R.id.checkbox)!!
    private val checkboxLayout: LinearLayout = itemView!!.findViewById(ru.altavan.app.R.id.checkbox_layout)!!
    private val ivHelp: ImageView = itemView!!.findViewById(ru.altavan.app.R.id.ivHelp)!!

    fun set(category: UserProblemReason,
            selectedItem: List<String>,
            selectedPosition: Int = -1) {
        title.text = category.description

        // Clearing the old listener first keeps the isChecked assignment below from firing an
        // event for a previously bound reason.
        checkbox.setOnCheckedChangeListener(null)
        checkbox.isChecked = selectedItem.contains(category.id)

        checkboxLayout.setOnClickListener {
            // A tap anywhere in the layout toggles the box, which runs the change listener set
            // below.
            checkbox.isChecked = !checkbox.isChecked
        }

        // The title serves as the hint text, so the help icon is shown only when the title is
        // non-empty.
        if (!category.title.isNullOrEmpty()) ivHelp.show() else ivHelp.visibility = View.GONE
        ivHelp.setOnClickListener {
            if (!category.title.isNullOrEmpty()) showHint(category)
        }

        checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
            checked = Pair(isChecked, adapterPosition)
            if (isChecked) {
                callback?.onCheckProblem(category.id, adapterPosition)
                if (!category.title.isNullOrEmpty()) showHint(category)
            } else
                callback?.onUnCheckProblem(category.id, adapterPosition)
        }
    }

    private fun showHint(category: UserProblemReason) {
        val location = IntArray(2)
        // Fills location with the x and y of the checkbox layout in window coordinates, so the
        // hint can be placed near it.
        checkboxLayout.getLocationInWindow(location)

        if (category.title != null) callback?.onShowHint(location, category.title)
    }
}
