package com.jalverel.helpontour.Modules.notifications

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.jalverel.helpontour.App
import com.jalverel.helpontour.Components.CloseButton
import com.jalverel.helpontour.Misc.HelpOnTourToolbar
import com.jalverel.helpontour.Misc.ToolbarManager
import org.jetbrains.anko.dip
import org.jetbrains.anko.textView

/**
 * Lists the notifications and marks them read.
 */
class NotificationsFragment : Fragment() {
    var onClose: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val repository = App.notificationsManager.notificationsRepository
        val toolbar = HelpOnTourToolbar(context)
        ToolbarManager(requireActivity() as AppCompatActivity, toolbar).apply {
            setTitle("Notifications")
            setLeftIcon(CloseButton(context)) { onClose?.invoke() }
        }
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            repository.notifications.forEach { notification ->
                textView {
                    text = "${notification.title}\n${notification.body}"
                    setPadding(dip(16), dip(12), dip(16), dip(12))
                }
            }
        }
        repository.markAsRead(repository.notifications)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(toolbar)
            addView(ScrollView(context).apply { addView(list) })
        }
    }
}
