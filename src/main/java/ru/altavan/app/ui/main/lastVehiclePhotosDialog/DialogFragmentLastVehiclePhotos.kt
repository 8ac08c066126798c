/*
 * Shows a full-screen dialog that pages through vehicle photos, one image per page. The photo
 * paths come in through the arguments bundle written by newInstance and are read back in
 * onViewCreated. They feed ImageViewPagerAdapter, which loads each page's image with Glide. The
 * same adapter's count sizes the page indicator. The indicator also listens to the pager, so it
 * follows the current page. onResume widens the dialog window to fill the screen each time it
 * resumes.
 */
package ru.altavan.app.ui.main.lastVehiclePhotosDialog

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.fragment.app.DialogFragment
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.dialog_last_vehicle_photos.view.*

import ru.altavan.app.App
import ru.altavan.app.GlideApp
import ru.altavan.app.R

class DialogFragmentLastVehiclePhotos : DialogFragment() {

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.dialog_last_vehicle_photos, container)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Arguments are always set by newInstance, so a missing bundle means the dialog was built
		// another way, and it fails fast.
		val photos = (arguments ?: throw NullPointerException())
				.getStringArray(EXTRA_PHOTOS)

		// With a null or empty array no adapter is set, so the pager stays blank and the indicator
		// is given no page count.
		if (photos != null && photos.isNotEmpty()) {
			requireView().photosViewPager.adapter = ImageViewPagerAdapter(photos)

			requireView().viewPagerIndicator.setPagesCount(requireView().photosViewPager.adapter
					?.count ?: throw NullPointerException())
		}

		requireView().closeImageView.setOnClickListener { _ ->
			dismiss()
		}

		requireView().photosViewPager.addOnPageChangeListener(requireView().viewPagerIndicator)
	}

	/**
	 * Pages are plain ImageViews built on demand; the adapter keeps no view cache of its own, so
	 * pages are rebuilt whenever the pager asks for them again.
	 */
	class ImageViewPagerAdapter(private val photos: Array<String>) : PagerAdapter() {

		override fun instantiateItem(container: ViewGroup, position: Int): Any {
			val imageView = ImageView(container.context).apply {
				layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT)
			}

			// A white spinning ring shows as the placeholder while the image downloads; ic_error
			// replaces it if the load fails.
			val progressDrawable = CircularProgressDrawable(container.context)
					.apply {
						setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
						strokeWidth = 5f
						centerRadius = 30f
					}

			// The URL is the server prefix, then the photos path, then the array entry, so each
			// entry must be the trailing part of the URL rather than a full address.
			GlideApp.with(container.context)
					.load("${App.context.getString(R.string.server_prefix)}${App.context.getString(R.string.photos_url)}${photos[position]}")
					.apply(RequestOptions().placeholder(progressDrawable)
							.error(R.drawable.ic_error))
					.into(imageView)

			container.addView(imageView)

			return imageView
		}

		/**
		 * instantiateItem returns the ImageView itself as the page key, so a page matches its key
		 * only when both are the same view.
		 */
		override fun isViewFromObject(view: View, viewObject: Any) = (view == viewObject)

		override fun destroyItem(container: ViewGroup, position: Int, viewObject: Any) {
			container.removeView(viewObject as View)
		}

		override fun getCount() = photos.size
	}

	override fun onResume() {
		val params = dialog?.window?.attributes
		params?.width = WindowManager.LayoutParams.MATCH_PARENT
		params?.height = WindowManager.LayoutParams.MATCH_PARENT
		dialog?.window?.attributes = params

		super.onResume()
	}

	companion object {
		private const val EXTRA_PHOTOS = "extra_photos"

		fun newInstance(photoUrls: Array<String>) = DialogFragmentLastVehiclePhotos().apply {
			arguments = Bundle().apply {
				putStringArray(EXTRA_PHOTOS, photoUrls)
			}
		}
	}
}
