/*
 * Base fragment with helpers that swap fragments in the host activity, check connectivity and
 * convert a fixed 5 dp to pixels.
 */
package com.quadarix.app.mono.main.ui

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.Fragment
import com.quadarix.app.mono.main.utility.InternetUtil

open class BaseFragment : Fragment() {
    /**
     * Replaces whatever fragment is in the container, adds no back-stack entry and commits
     * allowing state loss.
     */
    fun addFragment(containerId: Int, fragment: Fragment, tag: String) {
        val fragmentManger = requireActivity().supportFragmentManager
        val fragmentTransaction = fragmentManger.beginTransaction()
        fragmentTransaction.replace(containerId, fragment, tag)
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Sets the host window to SOFT_INPUT_ADJUST_RESIZE, which stays in effect for the whole
     * activity afterwards; only a non-null tag adds a back-stack entry.
     */
    fun replaceFragmentAdjustResize(i: Int, fragment: Fragment, s: String?) {
        requireActivity().window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        val fragmentManger = requireActivity().supportFragmentManager
        val fragmentTransaction = fragmentManger.beginTransaction()
        fragmentTransaction.replace(i, fragment, s)
        if (s != null) {
            fragmentTransaction.addToBackStack(s)
            fragmentTransaction.commit()
        } else fragmentTransaction.commit()
    }

    open val isNetworkAvailable: Boolean
        get() = InternetUtil.isInternetAvailable(requireContext())

    /**
     * Always converts 5 dp: at density 2.0 this returns 10, and at 1.5 the 7.5 rounds to 8.
     */
    open fun dpToPx(): Int {
        val r = resources
        return Math.round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5f,
                r.displayMetrics
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
