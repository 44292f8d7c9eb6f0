/*
 * Shows a full-width, content-height popup with a message text, fading in over one second when
 * showAnim is called and fading out over one second before closing. The fade-out starts either
 * from the close view or automatically five seconds after construction. Callers set the text, show
 * the popup, then call showAnim.
 */
package com.alberia.hs.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import com.alberia.hs.R

/**
 * The final false argument makes the popup non-focusable.
 */
class MessageNotifyPopupWindow(val mContext: Context) : PopupWindow(
    LayoutInflater.from(mContext).inflate(R.layout.pop_message_notify, null),
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.WRAP_CONTENT, false
) {

    init {
        initView()
    }

    private fun initView(){
        contentView.findViewById<ImageView>(R.id.closeView).setOnClickListener {
            dismissAnim()
        }
        // Close the notification automatically after five seconds
        Handler().postDelayed({
            // The delay counts from construction, not from showing or showAnim.
            dismissAnim()
        },5000)
    }

    fun setMessageContent(string: String){
        contentView.findViewById<TextView>(R.id.notifyContentTv).text = string
    }
    fun showAnim(){
        val animatorSet = AnimatorSet()
        animatorSet.play(ObjectAnimator.ofFloat(contentView,"alpha",0f,1f))
        animatorSet.setDuration(1000).start()
    }

    private fun dismissAnim(){
        val animatorSet = AnimatorSet()
        animatorSet.play(ObjectAnimator.ofFloat(contentView,"alpha",1f,0f))
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Dismissing only after the fade ends keeps the popup visible until alpha reaches
                // 0.
                dismiss()
            }
        })
        animatorSet.setDuration(1000).start()
    }

}
