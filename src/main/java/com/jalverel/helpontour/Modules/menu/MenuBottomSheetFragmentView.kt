/*
 * Builds the menu as a vertical list of text rows. Callers install click handlers with the setters
 * after construction, and until then each row does nothing. Rows for AppConfiguration.shared.links
 * go between the AR scanner row and the Close row and open their URL in the app or outside it. The
 * membership row and the unread dot start from the constructor flags and can be updated later.
 */
package com.jalverel.helpontour.Modules.menu

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.jalverel.helpontour.Misc.DrawableBuilder
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration
import com.jalverel.helpontour.R
import com.jalverel.helpontour.toDipFloat
import org.jetbrains.anko.dip
import org.jetbrains.anko.textView

class MenuBottomSheetFragmentView(context: Context, isSubscriber: Boolean, hasUnreadNotifications: Boolean) : LinearLayout(context) {
    /**
     * The defaults are no-ops, so tapping a row before its listener is set does nothing.
     */
    private var onOpenProfile = {}
    private var onOpenNotifications = {}
    private var onOpenLink: (String) -> Unit = {}
    private var onOpenLinkInAppBrowser: (String, String) -> Unit = { _, _ -> }
    private var onOpenAR = {}
    private var onCloseMenu = {}
    private var onMembershipLinkClick = {}

    /**
     * An 8dp square with a 4dp radius draws as a round red dot; its bounds are set here because
     * setCompoundDrawables uses them.
     */
    private val unreadDot = DrawableBuilder.colorDrawable(R.color.red, 4.toDipFloat()).apply { setBounds(0, 0, dip(8), dip(8)) }
    private val notificationsRow: TextView
    private val membershipRow: TextView

    init {
        orientation = VERTICAL
        // Each row's lambda reads the listener field when clicked, so listeners set after
        // construction still take effect.
        row("Profile") { onOpenProfile() }
        notificationsRow = row("Notifications") { onOpenNotifications() }
        membershipRow = row("Become a member") { onMembershipLinkClick() }
        row("AR scanner") { onOpenAR() }
        AppConfiguration.shared.links.forEach { link ->
            row(link.title) { if (link.inApp) onOpenLinkInAppBrowser(link.url, link.title) else onOpenLink(link.url) }
        }
        row("Close") { onCloseMenu() }
        updateMembershipState(isSubscriber)
        updateNotificationBadge(hasUnreadNotifications)
    }

    /**
     * Anko's textView adds the new row to this layout as it creates it.
     */
    private fun row(title: String, onClick: () -> Unit) = textView {
        text = title
        setPadding(dip(24), dip(14), dip(24), dip(14))
        setOnClickListener { onClick() }
    }

    fun updateMembershipState(isSubscriber: Boolean) {
        // Subscribers do not see the "Become a member" row.
        membershipRow.visibility = if (isSubscriber) View.GONE else View.VISIBLE
    }

    fun updateNotificationBadge(hasUnreadNotifications: Boolean) {
        // The dot is drawn at the end of the row, and passing null removes it.
        notificationsRow.setCompoundDrawables(null, null, if (hasUnreadNotifications) unreadDot else null, null)
    }

    fun setOnOpenProfile(listener: () -> Unit) { onOpenProfile = listener }
    fun setOnOpenNotifications(listener: () -> Unit) { onOpenNotifications = listener }
    fun setOnOpenLink(listener: (String) -> Unit) { onOpenLink = listener }
    fun setOnOpenLinkInAppBrowser(listener: (String, String) -> Unit) { onOpenLinkInAppBrowser = listener }
    fun setOnOpenAR(listener: () -> Unit) { onOpenAR = listener }
    fun setOnCloseMenu(listener: () -> Unit) { onCloseMenu = listener }
    fun setOnMembershipLinkClick(listener: () -> Unit) { onMembershipLinkClick = listener }
}
