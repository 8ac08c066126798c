/*
 * Draws one small dot per page in a horizontal row, tinting the dot of the selected page white and
 * the rest grey2. setPagesCount must run first, because it rebuilds the dots and marks the first
 * one as selected. After that, the view follows a ViewPager through onPageSelected once it is
 * registered as that pager's page change listener. The scroll callbacks do nothing.
 */
package ru.altavan.app.widget

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import ru.altavan.app.R
import ru.altavan.app.toDp

class SimpleViewPagerIndicator : LinearLayout, ViewPager.OnPageChangeListener {

    private val pagesCount : Int = 1;
    private var selectedPageIndex : Int = 1;

    constructor (context: Context) : super(context) {
        initializeView()
    }

    constructor (context: Context, attrs: AttributeSet) : super(context, attrs) {
        initializeView()
    }

    constructor (context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initializeView()
    }

    constructor (context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initializeView()
    }

    private fun initializeView() {

    }

    fun setPagesCount (count: Int) {
        removeAllViews();
        // For count 3 this adds three dots sized 8.toDp(), the second and third with a 4.toDp()
        // start margin, so page index i maps to child index i.
        for (i in 1..count) {
            val pageIndicatorImage = ImageView(context)
            pageIndicatorImage.setImageResource(R.drawable.simple_pager_indicator_drawable)
            val layoutParams = LayoutParams(8.toDp(), 8.toDp())
            if (i > 1) {
                layoutParams.marginStart = 4.toDp()
            }
            pageIndicatorImage.layoutParams = layoutParams
            addView(pageIndicatorImage)
        }
        val firstPageIndicatorImage = getChildAt(0) as ImageView
        firstPageIndicatorImage.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        // Resets every dot to grey2 first, so only one dot stays white; the cast assumes all
        // children are the ImageViews added by setPagesCount.
        for (i in 0..childCount - 1) {
            val pageIndicatorImage = getChildAt(i) as ImageView
            pageIndicatorImage.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.grey2), PorterDuff.Mode.SRC_IN)
        }
        // A position with no matching child gives null here, so all the dots stay grey.
        val selectedPageIndictaorImage = getChildAt(position) as? ImageView
        selectedPageIndictaorImage?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
    }
}
