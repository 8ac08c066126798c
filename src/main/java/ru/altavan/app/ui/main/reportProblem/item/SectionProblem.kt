/*
 * Binds one problem category row: its description, a count badge, an expand arrow and a nested
 * list of that category's reasons. Each bind sets visibility from isOpen and builds a nested
 * adapter with this holder as its listener. Title taps report the requested open state and row
 * position to the screen-level callback. Check, uncheck and hint events from the nested rows are
 * passed to that same callback unchanged.
 */
package ru.altavan.app.ui.main.reportProblem.item

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.altavan.app.R
import ru.altavan.app.data.api.model.UserProblem
import ru.altavan.app.ui.main.reportProblem.UserProblemsAdapter

class SectionProblem(
    itemView: View?,
    private var callback: UserProblemsAdapter.InteractionListener?
) : RecyclerView.ViewHolder(itemView!!),
    SubCategoryProblemsAdapter.InteractionListenerSubCategory {

    private val sectionNameTextLayout: LinearLayout = itemView!!.findViewById(R.id.title_layout)!!
    private val arrowRight: ImageView = itemView!!.findViewById(R.id.arrow_right)!!
    private val arrowDown: ImageView = itemView!!.findViewById(R.id.arrow_down)!!
    private val subCategory: RecyclerView = itemView!!.findViewById(R.id.sub_category)!!
    private val indicatorCount: TextView = itemView!!.findViewById(R.id.indicator_count)!!

    fun set(category: UserProblem, isOpen: Boolean, position: Int, list: Int,
            selectedItem: List<String>, innerPosition: Int
    ){
        val categoryName: TextView = itemView.findViewById(R.id.title)!!
        categoryName.text = category.description
        // The badge appears only for a positive count: list = 3 shows "3", while 0 or a negative
        // value hides it.
        if (list > 0){
            indicatorCount.visibility = View.VISIBLE
            indicatorCount.text = list.toString()
        } else indicatorCount.visibility = View.GONE

        // Exactly one arrow is visible at a time, and the reason list shows only in the open
        // state.
        if (isOpen){
            arrowRight.visibility = View.GONE
            arrowDown.visibility = View.VISIBLE
            subCategory.visibility = View.VISIBLE
        } else {
            arrowRight.visibility = View.VISIBLE
            arrowDown.visibility = View.GONE
            subCategory.visibility = View.GONE
        }

        subCategory.layoutManager = LinearLayoutManager(itemView.context)
        // A new adapter is built on every bind, so the nested rows take the selected ids and
        // innerPosition passed in here.
        subCategory.adapter = SubCategoryProblemsAdapter(category.reasons, this,
            selectedItem, innerPosition)

        sectionNameTextLayout.setOnClickListener {
            // Uses isOpen and position from this bind: an open row asks to close (false) and a
            // closed row asks to open (true).
            callback?.onTitleClicked(!isOpen, position)
        }
    }

    override fun onCheckProblem(id: String, innerPosition: Int) {
        callback?.onChecked(id, innerPosition)
    }

    override fun onUnCheckProblem(id: String, innerPosition: Int) {
        callback?.onUnChecked(id, innerPosition)
    }

    override fun onShowHint(locationOnScreen: IntArray, hint: String) {
        callback?.onShowHint(locationOnScreen, hint)
    }

}
