/*
 * Shows the web page configured for the tab that matches the current navigation destination.
 */
package com.jalverel.helpontour.Modules.Browser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.jalverel.helpontour.MainActivity
import com.jalverel.helpontour.UIConfigComponents.UIConfig

class WebPageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With no matching tab, the WebView stays blank and the title is left unchanged.
        val destinationId = NavHostFragment.findNavController(this).currentDestination?.id
        val tab = UIConfig.shared.tabs.find { it.destinationId == destinationId }
        return WebView(requireContext()).apply {
            tab?.let {
                (activity as MainActivity).setTitle(it.title)
                loadUrl(it.url)
            }
        }
    }
}
