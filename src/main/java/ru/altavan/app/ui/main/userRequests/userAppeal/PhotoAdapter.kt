/*
 * Shows server photos, given as file names, in the same row layout used for picked photos, but
 * without removal.
 */
package ru.altavan.app.ui.main.userRequests.userAppeal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import kotlinx.android.synthetic.main.damage_photo_list_item.view.*

import ru.altavan.app.App
import ru.altavan.app.GlideApp
import ru.altavan.app.R
import ru.altavan.app.ui.base.BaseAdapter
import ru.altavan.app.ui.base.BaseViewHolder
import ru.altavan.app.utils.gone

class PhotoAdapter : BaseAdapter<String, PhotoAdapter.PhotoHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoHolder {
        return PhotoHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.damage_photo_list_item,
                parent,
                false
            )
        )
    }

    class PhotoHolder(view: View) : BaseViewHolder<String>(view) {
        override fun bind(item: String) {
            with(itemView) {
                // The remove button is hidden because these rows are display-only; this adapter
                // sets no remove handler.
                image_button_remove.gone()
                // The URL is the server prefix string, then the photos path string, then the item,
                // with no separator added, so the item must already be a bare name or path
                // fragment.
                GlideApp.with(context)
                    .load("${App.context.getString(R.string.server_prefix)}${itemView.context.getString(R.string.photos_url)}${item}")
                    .into(image_view_damage_photo)
            }
        }
    }
}
