package ru.altavan.app

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Stands for the API Glide's annotation processor generates from [AltavanGlideModule] (not run in this build).
 */
object GlideApp {
    @JvmStatic
    fun with(context: Context): RequestManager = Glide.with(context)

    @JvmStatic
    fun with(fragment: androidx.fragment.app.Fragment): RequestManager = Glide.with(fragment)
}
