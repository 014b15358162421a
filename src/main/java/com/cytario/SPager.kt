package com.cytario

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

class SPager(context: Context, attrs: AttributeSet): ViewPager(context, attrs) {
    private val pages: ArrayList<PageEntry> = ArrayList()
    private var fragmentManager: FragmentManager? = null
    private var tabLayout: TabLayout? = null
    /**
     * .let drops the Boolean from add and tells an attached adapter, so addPage returns Unit.
     */
    fun addPage(title: String, fragment: Fragment) =
        pages.add(PageEntry(fragment,title)).let { adapter?.notifyDataSetChanged(); Unit }
    fun build() {
        // build() fails unless initFragmentManager() ran first, because the adapter needs a
        // manager.
        if (fragmentManager == null) throw RuntimeException("Add initFragmentManager() before you call build()")
        tabLayout?.setupWithViewPager(this)
        // Pages are handed over before the adapter is attached
        val pageAdapter = PageAdapter(fragmentManager!!)
        // The adapter keeps this same list, not a copy.
        pageAdapter.setPages(pages)
        adapter = pageAdapter
    }

    fun initFragmentManager(fm  : FragmentManager) {
        fragmentManager = fm
    }
}
