/*
 * Renders the conversation on a user request, one row per post, each showing its time, text,
 * author label and any attached photos. Row style comes from adapter position parity rather than
 * from the post itself: odd rows get a tinted bubble and an author name, and even rows keep the
 * layout's default tint. Because rows are recycled, every bind resets the tint, label and photo
 * area that an earlier post may have changed.
 */
package ru.altavan.app.ui.main.userRequests.userAppeal

import android.content.res.ColorStateList
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import kotlinx.android.synthetic.main.list_item_message.view.*

import org.jetbrains.anko.textColor

import ru.altavan.app.R
import ru.altavan.app.data.api.model.UserProblemPost
import ru.altavan.app.ui.base.BaseAdapter
import ru.altavan.app.ui.base.BaseViewHolder
import ru.altavan.app.utils.DateFormatterUtil
import ru.altavan.app.utils.show

class PostAdapter : BaseAdapter<UserProblemPost, PostAdapter.PostViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        return PostViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_message,
                parent,
                false
            )
        )
    }

    class PostViewHolder(view: View) : BaseViewHolder<UserProblemPost>(view) {
        /**
         * Read once when the holder is created, before any bind changes it, so even rows can
         * restore the layout's original bubble tint after the holder has shown an odd row.
         */
        private val defaultCommentTint: ColorStateList? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) view.tvComment.backgroundTintList
            else view.tvComment.supportBackgroundTintList

        override fun bind(item: UserProblemPost) {
            with(itemView) {
                // createDateTimeUtc must be non-null or bind throws; it is parsed twice, once for
                // the date part and once for the time part, and the two are joined by " в ".
                tvDateTime.text = DateFormatterUtil.dateToString(DateFormatterUtil.stringToDate(item.createDateTimeUtc!!))
                    .plus(" в ")
                    .plus(DateFormatterUtil.timeToString(DateFormatterUtil.stringToDate(item.createDateTimeUtc!!)))

                tvComment.text = item.comment

                // Parity comes from adapterPosition, so positions 1, 3 and 5 take this branch and
                // 0, 2 and 4 take the other; the styling depends on where a post sits in the list,
                // not on who wrote it.
                if (adapterPosition % 2 != 0) {
                    tvPostOwner.textColor = ContextCompat.getColor(context, R.color.number_placeholder)

                    if (item.operatorName != null)
                        tvPostOwner.text = item.operatorName
                    else tvPostOwner.text = context.getString(R.string.your_comment)

                    setBackground(R.color.bg_user_comment)

                } else {

                    tvPostOwner.textColor = ContextCompat.getColor(context, R.color.colorPrimary)

                    // From API 23 up the platform tint property is set; below that the support
                    // tint property is used, the same split as when defaultCommentTint was read.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tvComment.backgroundTintList = defaultCommentTint
                    } else {
                        tvComment.supportBackgroundTintList = defaultCommentTint
                    }

                    // At even positions, tvPostOwner shows the support label when operatorName is
                    // present and is cleared otherwise.
                    if (item.operatorName != null)
                        tvPostOwner.text = context.getString(R.string.answer_support)
                    else tvPostOwner.text = null
                }
                // Each post with photos gets its own PhotoAdapter. Null or empty photos hide the
                // container.
                if (!item.photos.isNullOrEmpty()) {
                    val adapter = PhotoAdapter()
                    recyclerViewPhotos.adapter = adapter
                    adapter.replace(item.photos)
                    photosContainer.show()
                } else {
                    photosContainer.visibility = View.GONE
                }
            }
        }

        /**
         * Takes a color resource id, resolves it against the row context and applies it to the
         * comment bubble as a single-color tint, with the same API 23 split.
         */
        private fun setBackground(color: Int) {
            with(itemView) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tvComment.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, color))
                } else {
                    tvComment.supportBackgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, color))
                }
            }
        }
    }
}
