/*
 * Shows news items in a RecyclerView through ListAdapter, which uses NewsDiffUtil to compare the
 * old and new lists on submitList. Each row shows the publication date, the title and the HTML
 * content. A click on a row passes the item's link to onNewsClickAction. Read items hide the
 * new-item indicator and fade their text.
 */
package ru.altavan.app.ui.main.news

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.news_list_item.view.*

import ru.altavan.app.R
import ru.altavan.app.data.api.model.News

class NewsAdapter(private val onNewsClickAction: (String) -> Unit) : ListAdapter<News, NewsAdapter.NewsViewHolder>(NewsDiffUtil()) {
    private var recyclerView: RecyclerView? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        return NewsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.news_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, onNewsClickAction)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    class NewsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(news: News, onNewsClickAction: (String) -> Unit) {
            // The listener is replaced on every bind, so the link always belongs to the item now
            // in this row.
            itemView.setOnClickListener { onNewsClickAction(news.link) }
            // The quoted ',' is a literal comma. For example, "05.03.2020, 19:40". HH is the
            // 24-hour clock.
            itemView.newsPubDateTextView.text = SimpleDateFormat("dd.MM.yyyy',' HH:mm", Locale.getDefault()).format(news.pubDate)
            itemView.newsTitle.text = news.title
            // Html.fromHtml turns the markup into styled text, so tags are applied rather than
            // shown.
            itemView.newsContentTextView.text = Html.fromHtml(news.content)
            // Unread items show the indicator and use full opacity. Read items set it to GONE,
            // which frees its space, and fade the text to 70 percent.
            if (news.isUnRead) {
                itemView.newIndicatorView.visibility = View.VISIBLE
                // Alpha is set in both branches because a recycled holder may still carry the
                // values of its previous item.
                itemView.newsPubDateTextView.alpha = 1f
                itemView.newsTitle.alpha = 1f
                itemView.newsContentTextView.alpha = 1f
            } else {
                itemView.newIndicatorView.visibility = View.GONE
                itemView.newsPubDateTextView.alpha = 0.7f
                itemView.newsTitle.alpha = 0.7f
                itemView.newsContentTextView.alpha = 0.7f
            }
        }
    }
}
