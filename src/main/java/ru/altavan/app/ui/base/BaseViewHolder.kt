/*
 * RecyclerView holder base whose subclasses fill their view from one item of type M.
 */
package ru.altavan.app.ui.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<in M>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: M)
}
