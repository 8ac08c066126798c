/*
 * Holds the add-photo card of a photo list. set shows or hides the card and sends taps on it to
 * the listener's onPhotoAdd.
 */
package ru.altavan.app.ui.main.reportProblem.photo

import android.view.View

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import ru.altavan.app.R
import ru.altavan.app.ui.main.bikeDamages.DamagesPhotoAdapter

class PhotoVH(itemView: View, var callback: DamagesPhotoAdapter.InteractionListener)
    : RecyclerView.ViewHolder(itemView) {
    private val photo: CardView = itemView.findViewById(R.id.image_button_pick_photo)!!

    /**
     * The click listener is attached whether or not the card is visible.
     */
    fun set(isShowButton: Boolean) {
        if(!isShowButton){
            photo.visibility = View.GONE
        } else {
            photo.visibility = View.VISIBLE
        }
        photo.setOnClickListener { callback?.onPhotoAdd() }
    }
}
