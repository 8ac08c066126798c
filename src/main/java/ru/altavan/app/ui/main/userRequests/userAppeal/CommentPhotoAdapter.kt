/*
 * Shows locally picked photos, given as Uris, in a list where each row has its own remove button.
 */
package ru.altavan.app.ui.main.userRequests.userAppeal

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import kotlinx.android.synthetic.main.damage_photo_list_item.view.*

import ru.altavan.app.R
import ru.altavan.app.ui.base.BaseAdapter
import ru.altavan.app.ui.base.BaseViewHolder

class CommentPhotoAdapter : BaseAdapter<Uri, CommentPhotoAdapter.CommentPhotoViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentPhotoViewHolder {
        return CommentPhotoViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.damage_photo_list_item, parent, false)
        )
    }

    class CommentPhotoViewHolder(view: View) : BaseViewHolder<Uri>(view) {
        override fun bind(item: Uri) {
            with(itemView) {
                image_view_damage_photo.setImageURI(item)
                // The click passes the row's adapterPosition as it is at click time, not at bind
                // time, to the shared top-level onRemoveListener; nothing happens if no listener
                // is set.
                image_button_remove.setOnClickListener { onRemoveListener?.invoke(adapterPosition) }
            }
        }
    }
}
