/*
 * Smooths a stream of heart-rate readings using a window of up to four samples in a, b, c and d.
 * Each call fills the next empty slot. With two or three samples it shows a provisional value.
 * With four it returns a triple and restarts the window from the last sample. A jump counts as
 * plausible when the difference lies in [-15, 40). The chosen value goes to an optional TextView
 * and listener.
 */
package com.alberia.hs.utils

import android.widget.TextView

class HeartRateUtil {

    private var mHeartRateListener:OnFiltrationHeartRateListener ?= null
    /**
     * -1 marks an empty slot, so a reading of -1 is treated as missing.
     */
    private val nonValue = -1
    private var a = nonValue.toInt()
    private var b = nonValue.toInt()
    private var c = nonValue.toInt()
    private var d = nonValue.toInt()
    private val maxRateGap = 40
    private val minRateGap = 15

    /**
     * Returns an empty array except on the call that fills d. For example, calls 1–3 return empty
     * and call 4 returns a triple. After the reset a keeps the old d, so every third call after
     * that returns a triple.
     */
    fun filtrationHeartRate(heartRate:Int,textView: TextView?):IntArray {
        var result = IntArray(0)
        if (a == nonValue) {
            a = heartRate
        } else if (b == nonValue){
            b = heartRate
        } else if (c == nonValue){
            c = heartRate
        } else if (d == nonValue){
            d = heartRate
        }

        if (c != nonValue && d != nonValue){
            val acValue = c - a
            val adValue = d - a
            // Example: a=70, c=100, d=120 gives ac=30, which is in range, so 100 is shown and
            // [b,c,d] is returned. With a=70, c=120, d=130, both gaps are 50 or more, so d is
            // shown and [a,c,d] is returned.
            result =  if ((acValue < maxRateGap && acValue >= -minRateGap) || (adValue < maxRateGap && adValue >= -minRateGap)) {
                setFiltrationTextView(c,textView)
                intArrayOf(b, c, d)
            } else {
                setFiltrationTextView(d,textView)
                intArrayOf(a, c, d)
            }

            //再抛弃最先的值，即重新赋值A，B，C
            initABCD()
        } else if (c != nonValue) {
            // With three samples, c is shown if it is close enough to b; otherwise the display
            // falls back to a, not b.
            val bcValue = c - b
            if (bcValue < maxRateGap && bcValue >= -minRateGap) {
                setFiltrationTextView(c,textView)
            } else {
                setFiltrationTextView(a,textView)
            }
        } else if (a != nonValue && b != nonValue){
            // With two samples, b is shown only if it lies within range of a.
            val abValue = b - a
            if (abValue < maxRateGap && abValue >= -minRateGap) {
                setFiltrationTextView(b,textView)
            } else {
                setFiltrationTextView(a,textView)
            }
        }
        return result
    }

    /**
     * Carries the newest sample into a so the next window is compared against it; the other slots
     * become empty again.
     */
    private fun initABCD() {
        a = d
        b = nonValue.toInt()
        c = nonValue.toInt()
        d = nonValue.toInt()
    }

    /**
     * The TextView and the listener receive the same value, and either may be absent.
     */
    private fun setFiltrationTextView(value:Int,textView: TextView?) {
        textView?.text = value.toString()
        mHeartRateListener?.onFiltration(value)
    }

    fun setOnFiltrationHeartRateListener(heartRateListener:OnFiltrationHeartRateListener) {
        mHeartRateListener = heartRateListener
    }

    public interface OnFiltrationHeartRateListener {
        fun onFiltration(heartRate:Int)
    }
}
