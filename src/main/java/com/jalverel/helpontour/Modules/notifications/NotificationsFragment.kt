/*
 * Modal list of notifications that marks every notification as read when it is opened.
 */
package com.jalverel.helpontour.Modules.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.jalverel.helpontour.App
import com.jalverel.helpontour.Misc.ToolbarManager
import org.jetbrains.anko.textView

class NotificationsFragment : Fragment() {
    var onClose: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity() as AppCompatActivity
        val repository = App.notificationsManager.notificationsRepository
        // Runs each time the view is created, so the current notifications count as read before
        // the list is shown.
        repository.markAllAsRead()
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(ToolbarManager.modalToolbar(activity, "Notifications") { onClose?.invoke() })
            // The list is a snapshot taken at creation, and later updates do not redraw it.
            repository.notifications.forEach { textView { text = "${it.title}\n${it.body}" } }
        }
    }
}
