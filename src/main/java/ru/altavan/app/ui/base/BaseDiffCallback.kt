/*
 * Compares two list snapshots for DiffUtil using plain equality.
 */
package ru.altavan.app.ui.base

import androidx.recyclerview.widget.DiffUtil

class BaseDiffCallback<T>(private val oldList: List<T>, private val newList: List<T>) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    /**
     * Both checks use equals. An edited item therefore counts as a removal plus an insertion,
     * unless its equals ignores the edited field.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]
    }

}
