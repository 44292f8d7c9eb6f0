/*
 * Swiping is turned off whenever isCanScroll is false: both touch hooks then return false without
 * calling super, so the pager never starts a drag, while setCurrentItem still changes pages.
 */
package com.alberia.hs.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class BanSlidingViewPager : ViewPager {
    private var isCanScroll = true

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The && short-circuits, so super never sees the gesture while scrolling is disabled.
        return isCanScroll && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return isCanScroll && super.onTouchEvent(ev)
    }

    fun setScanScroll (isCanScroll:Boolean) {
        this.isCanScroll = isCanScroll
    }
}
