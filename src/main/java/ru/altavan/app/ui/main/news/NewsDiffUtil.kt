package ru.altavan.app.ui.main.news

import androidx.recyclerview.widget.DiffUtil

import ru.altavan.app.data.api.model.News

/**
 * News items are matched by their link; a changed title, text or read flag redraws the row.
 */
class NewsDiffUtil : DiffUtil.ItemCallback<News>() {
    override fun areItemsTheSame(oldItem: News, newItem: News): Boolean {
        return oldItem.link == newItem.link
    }

    override fun areContentsTheSame(oldItem: News, newItem: News): Boolean {
        return oldItem == newItem
    }
}
