/*
 * Lets RecyclerView's DiffUtil match chat messages by index and redraw one only when equals
 * reports changed content.
 */
package ru.altavan.app.ui.main.fullRegistration

import androidx.recyclerview.widget.DiffUtil

class MessageDiffUtil : DiffUtil.ItemCallback<ChatMessage>() {
    override fun areItemsTheSame(oldItem: ChatMessage, newItem: ChatMessage): Boolean {
        return oldItem.index == newItem.index
    }

    override fun areContentsTheSame(oldItem: ChatMessage, newItem: ChatMessage): Boolean {
        return oldItem == newItem
    }
}
