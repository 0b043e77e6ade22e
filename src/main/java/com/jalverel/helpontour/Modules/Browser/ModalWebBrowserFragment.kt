package com.jalverel.helpontour.Modules.Browser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.jalverel.helpontour.Components.CloseButton
import com.jalverel.helpontour.Components.RefreshButton
import com.jalverel.helpontour.Misc.HelpOnTourToolbar
import com.jalverel.helpontour.Misc.ToolbarManager
import org.jetbrains.anko.matchParent

/**
 * An in-app browser for a modal: set up with its URL and title before it is shown.
 */
class ModalWebBrowserFragment : Fragment() {
    var onClose: (() -> Unit)? = null
    private var url = ""
    private var title: String? = null

    fun setup(url: String, title: String?) {
        this.url = url
        this.title = title
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val webView = WebView(context).apply { loadUrl(url) }
        val toolbar = HelpOnTourToolbar(context)
        ToolbarManager(requireActivity() as AppCompatActivity, toolbar).apply {
            setTitle(title ?: "")
            setLeftIcon(CloseButton(context)) { onClose?.invoke() }
            setRightIcon(RefreshButton(context)) { webView.reload() }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(webView, LinearLayout.LayoutParams(matchParent, 0, 1f))
        }
    }
}
