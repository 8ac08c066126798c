/*
 * RecyclerView adapter over a mutable list it owns. It binds items through BaseViewHolder.bind and
 * forwards clicks only after onClickListener is set. replace swaps the contents and dispatches a
 * DiffUtil result.
 */
package ru.altavan.app.ui.base

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<M, VH : BaseViewHolder<M>>(private val items: MutableList<M> = mutableListOf())
    : RecyclerView.Adapter<VH>() {

    private var onClick: ((M, VH) -> Unit)? = null

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
        onClick?.let { click ->
            holder.itemView.setOnClickListener {
                // The position is read at click time, so the click reports the item currently
                // shown. NO_POSITION, as after removal, is ignored.
                val current = holder.adapterPosition
                if (current != RecyclerView.NO_POSITION) {
                    click(items[current], holder)
                }
            }
        }
    }

    fun onClickListener(onClick: (M, VH) -> Unit) {
        this.onClick = onClick
    }

    fun replace(_items: List<M>): DiffUtil.DiffResult {
        val diffCallback = BaseDiffCallback(items, _items)
        // The diff must be computed before clear(), while items still holds the old contents.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        this@BaseAdapter.items.clear()
        this@BaseAdapter.items.addAll(_items)
        diffResult.dispatchUpdatesTo(this)
        return diffResult
    }
}
