/*
 * Fills a RecyclerView with damage photo URIs followed by one extra add-photo cell. Photo cells
 * bind to DamagePhotosVH and the final cell binds to PhotoVH, and both receive the listener for
 * add and remove taps. The owner swaps the list with setupDataSet and reports single changes
 * through itemAdded and itemRemoved after changing the list itself.
 */
package ru.altavan.app.ui.main.bikeDamages

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import ru.altavan.app.R
import ru.altavan.app.ui.main.reportProblem.photo.DamagePhotosVH
import ru.altavan.app.ui.main.reportProblem.photo.PhotoVH

class DamagesPhotoAdapter(private var damagePhotos: List<Uri>, private val interactionListener: InteractionListener) :
    RecyclerView.Adapter<ViewHolder>() {

    var isShowButton = true

    interface InteractionListener {
        fun onPhotoAdd()
        fun onPhotoRemove(pos: Int)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position == damagePhotos.size) {
            // The add button stays visible while there are at most five photos: with 5 photos it
            // is shown, with 6 it is hidden. The result is also kept in isShowButton.
            isShowButton = damagePhotos.size <= 5
            (holder as PhotoVH).set(isShowButton)
        } else (holder as DamagePhotosVH).set(damagePhotos[position], position)
    }

    /**
     * The position just past the last photo is the add cell, and every other position is a photo
     * of type 0.
     */
    override fun getItemViewType(position: Int) = if (position == damagePhotos.size) VIEW_TYPE_ADD_PHOTO else 0

    private companion object {
        const val VIEW_TYPE_ADD_PHOTO = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == VIEW_TYPE_ADD_PHOTO) {
            PhotoVH(LayoutInflater.from(parent.context).inflate(R.layout.add_photo, parent, false), interactionListener)
        } else {
            DamagePhotosVH(LayoutInflater.from(parent.context).inflate(R.layout.damage_photo_list_item, parent, false), interactionListener)
        }
    }

    /**
     * One more than the number of photos, so an empty list still shows the add cell at position 0.
     */
    override fun getItemCount() = damagePhotos.size + 1

    fun setupDataSet(dataSet: MutableList<Uri>) {
        // Keeps the caller's list reference, so itemAdded and itemRemoved see changes the caller
        // makes to that same list.
        damagePhotos = dataSet
        notifyDataSetChanged()
    }

    fun itemAdded() {
        // Expects the new photo to be appended already: with 3 photos after the addition, it
        // announces an insertion at index 2.
        notifyItemInserted(damagePhotos.size - 1)
    }

    fun itemRemoved(position: Int) {
        notifyItemRemoved(position)
    }

}
