/*
 * Container fragment that shows one root fragment as its child, whether the root is pushed before
 * or after this fragment's view exists.
 */
package com.jalverel.helpontour.Modules.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class NavigationFragment : Fragment() {
    private var rootFragment: Fragment? = null

    fun pushRootFragment(fragment: Fragment) {
        rootFragment = fragment
        // Before the view exists the root is only stored, and onViewCreated shows it later.
        if (view != null) showRootFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = View.generateViewId() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = showRootFragment()

    private fun showRootFragment() {
        // replace swaps out any root that was shown before.
        rootFragment?.let { childFragmentManager.beginTransaction().replace(requireView().id, it).commit() }
    }
}
