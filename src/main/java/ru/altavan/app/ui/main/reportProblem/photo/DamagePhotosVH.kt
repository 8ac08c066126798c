/*
 * Binds one damage-photo item. It shows the image from its Uri and sends taps on the remove button
 * to the shared listener, along with the item's position.
 */
package ru.altavan.app.ui.main.reportProblem.photo

import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import one.seagull.app.R

import ru.altavan.app.ui.main.bikeDamages.DamagesPhotoAdapter

class DamagePhotosVH(itemView: View, var callback: DamagesPhotoAdapter.InteractionListener)
    : RecyclerView.ViewHolder(itemView) {
    private val imagePhoto: ImageView = itemView.findViewById(R.id.image_view_damage_photo)!!
    private val deletePhoto: ImageButton = itemView.findViewById(R.id.image_button_remove)!!


    fun set(imageUri: Uri, position: Int) {
        imagePhoto.setImageURI(imageUri)
        // The tap reports the index given to set, not the holder's current adapter position.
        deletePhoto.setOnClickListener { callback.onPhotoRemove(position) }
    }
}
