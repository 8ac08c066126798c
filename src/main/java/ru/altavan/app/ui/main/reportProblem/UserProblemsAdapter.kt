/*
 * Lists user problem categories in a RecyclerView. SectionProblem binds each row to its problem,
 * its expanded flag and its number, taken from two lists indexed by row position. Expanding a row
 * goes through onShowSubCategory, which updates the shared state and rebinds that one row.
 */
package ru.altavan.app.ui.main.reportProblem

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.altavan.app.R
import ru.altavan.app.data.api.model.UserProblem
import ru.altavan.app.ui.main.reportProblem.item.SectionProblem

class UserProblemsAdapter(
    private var userProblems: List<UserProblem>,
    private val interactionListener: InteractionListener,
    private val isShowSubCategory: ArrayList<Boolean>,
    private val list: ArrayList<Int>,
    private var selectedItem: List<String>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stays -1 until onShowSubCategory stores a value, and every row bound afterwards receives the
     * same number.
     */
    private var innerPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =

        SectionProblem(
            LayoutInflater
                .from(parent.context)
                .inflate(
                    R.layout.user_problem_list_title,
                    parent,
                    false
                ), interactionListener
        )


    override fun getItemCount(): Int = userProblems.size

    /**
     * Assumes isShowSubCategory and list hold at least as many entries as userProblems; a shorter
     * list throws IndexOutOfBoundsException here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SectionProblem).set(
            userProblems[position], isShowSubCategory[position], position,
            list[position], selectedItem, innerPosition
        )
    }

    /**
     * Replaces only the problems. isShowSubCategory and list keep their old entries, so they must
     * still match the new size.
     */
    fun setupDataSet(dataSet: List<UserProblem>) {
        this.userProblems = dataSet
        notifyDataSetChanged()
    }

    /**
     * Writes into the ArrayLists passed to the constructor, so the caller sees the change. Other
     * rows keep the old selection and innerPosition until they are rebound.
     */
    fun onShowSubCategory(
        isShow: Boolean,
        position: Int,
        list: Int,
        selectedItem: List<String>,
        lastInnerPosition: Int
    ) {
        innerPosition = lastInnerPosition
        isShowSubCategory[position] = isShow
        this.list[position] = list
        this.selectedItem = selectedItem
        notifyItemChanged(position)
    }

    interface InteractionListener {
        fun onTitleClicked(isOpen: Boolean, position: Int)
        fun onShowHint(locationOnScreen: IntArray, hint: String)
        fun onChecked(id: String, innerPosition: Int)
        fun onUnChecked(id: String, innerPosition: Int)
    }
}
