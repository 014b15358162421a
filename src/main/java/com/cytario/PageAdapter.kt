/*
 * Backs a FragmentPagerAdapter with a replaceable list of PageEntry objects and gives each
 * position its fragment and title.
 */
package com.cytario

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class PageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private var pages: List<PageEntry> = ArrayList()
    fun setPages(list: List<PageEntry>) {
        pages = list
    }
    override fun getCount(): Int = pages.size
    /**
     * A position outside the current pages list throws IndexOutOfBoundsException.
     */
    override fun getPageTitle(position: Int): CharSequence = pages[position].title
    override fun getItem(position: Int): Fragment = pages[position].page
}
