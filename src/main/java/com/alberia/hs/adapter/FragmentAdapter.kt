/*
 * Supplies a fixed list of fragments to a state-saving pager, one page per entry; returning
 * POSITION_NONE for every item makes the pager rebuild all pages whenever notifyDataSetChanged is
 * called.
 */
package com.alberia.hs.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

class FragmentAdapter(fm: FragmentManager,private val fragmentList: List<Fragment>) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

}
