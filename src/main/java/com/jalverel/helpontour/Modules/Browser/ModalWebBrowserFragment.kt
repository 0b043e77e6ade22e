/*
 * Shows a URL in a WebView below a modal toolbar that has close and refresh buttons.
 */
package com.jalverel.helpontour.Modules.Browser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.jalverel.helpontour.Components.RefreshButton
import com.jalverel.helpontour.Misc.ToolbarManager
import org.jetbrains.anko.matchParent

class ModalWebBrowserFragment : Fragment() {
    var onClose: (() -> Unit)? = null
    private var url = ""
    private var title: String? = null

    /**
     * Must be called before the view is created, because the values are kept only in fields and
     * not in arguments.
     */
    fun setup(url: String, title: String?) {
        this.url = url
        this.title = title
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity() as AppCompatActivity
        val webView = WebView(activity)
        // If setup was never called, url is still the empty string.
        webView.loadUrl(url)
        val toolbar = ToolbarManager.modalToolbar(activity, title ?: "") { onClose?.invoke() }
        // A second ToolbarManager around the same toolbar puts the refresh button in the right
        // slot.
        ToolbarManager(activity, toolbar).setRightIcon(RefreshButton(activity)) { webView.reload() }
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            // A height of 0 with weight 1 lets the WebView fill all the space below the toolbar.
            addView(webView, LinearLayout.LayoutParams(matchParent, 0, 1f))
        }
    }
}
