/*
 * Supplies the nested list of reasons for one category, with one SubSectionProblem row per reason
 * inflated from user_problem_list. All rows share the same listener, and each bind passes the row
 * its reason along with this adapter's selected ids and selectedPosition.
 */
package ru.altavan.app.ui.main.reportProblem.item

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ru.altavan.app.R
import ru.altavan.app.data.api.model.UserProblemReason

class SubCategoryProblemsAdapter(
                                    private var userProblems: List<UserProblemReason>,
                                    private val interactionListener: InteractionListenerSubCategory,
                                    private var selectedItem: List<String>,
                                    private val selectedPosition: Int
                                ): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.user_problem_list, parent, false)
        return SubSectionProblem(view, interactionListener)
    }
    override fun getItemCount() = userProblems.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = userProblems[position]
        // The cast holds because onCreateViewHolder only ever creates SubSectionProblem holders.
        val userProblem = holder as SubSectionProblem
        userProblem.set(item, selectedItem, selectedPosition)
    }

    /**
     * Events a reason row raises; innerPosition carries the row's position in this nested list.
     */
    interface InteractionListenerSubCategory{
        fun onCheckProblem(id: String, innerPosition: Int)
        fun onUnCheckProblem(id: String, innerPosition: Int)
        fun onShowHint(locationOnScreen: IntArray, hint: String)
    }
}
