/*
 * Shows a bottom-sheet menu whose view reflects the user's subscriber state and
 * unread-notification flag, and turns each menu tap into a serializable result object sent through
 * the fragment result API. The fragment observes the user and notifications repositories from
 * onCreate until onDestroy, and update() maps specific notification objects to a refresh of the
 * membership state or of the badge. A host listens on fragmentResultRequestKey and passes the
 * received bundle to getResult to learn which action was chosen.
 */
package com.jalverel.helpontour.Modules.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.setFragmentResult
import com.jalverel.helpontour.App
import com.jalverel.helpontour.Data.UserRepository
import com.jalverel.helpontour.Modules.notifications.NotificationsManager
import com.jalverel.helpontour.Modules.notifications.NotificationsRepository
import com.jalverel.helpontour.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.Serializable
import java.util.Observable
import java.util.Observer

class MenuBottomSheetFragment : BottomSheetDialogFragment(), Observer {

    /**
     * Null until onCreateView runs, so repository updates arriving earlier are dropped by the safe
     * calls in the update helpers.
     */
    private var fragmentView : MenuBottomSheetFragmentView? = null
    
    /**
     * Read from App on every access rather than stored in the fragment.
     */
    private val userRepository: UserRepository
        get() = App.userRepository

    private val  notificationsManager: NotificationsManager
        get() = App.notificationsManager

    override fun getTheme(): Int {
        return R.style.MenuBottomSheetFragmentTheme
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Observation spans the fragment's life rather than its view's, so updates can arrive
        // while no view exists.
        userRepository.addObserver(this)
        notificationsManager.notificationsRepository.addObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        userRepository.deleteObserver(this)
        notificationsManager.notificationsRepository.deleteObserver(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A missing user counts as not subscribed, so the view starts with false when
        // userRepository.user is null.
        this.fragmentView = MenuBottomSheetFragmentView(inflater.context, userRepository.user?.subscriber ?: false, notificationsManager.notificationsRepository.hasUnreadNotifications)
        fragmentView?.setOnOpenProfile { setFragmentResult(MenuBottomSheetFragmentResultOpenProfile()) }
        fragmentView?.setOnOpenNotifications { setFragmentResult(MenuBottomSheetFragmentResultOpenNotifications()) }
        fragmentView?.setOnOpenLink { setFragmentResult(MenuBottomSheetFragmentResultOpenLink(it)) }
        fragmentView?.setOnOpenLinkInAppBrowser { url , linkTitle  -> setFragmentResult(MenuBottomSheetFragmentResultOpenLinkInAppBrowser(url , linkTitle )) }
        fragmentView?.setOnOpenAR { setFragmentResult(MenuBottomSheetFragmentResultOpenAR()) }
        fragmentView?.setOnCloseMenu { setFragmentResult(MenuBottomSheetFragmentResultCloseMenu()) }
        fragmentView?.setOnMembershipLinkClick { setFragmentResult(MenuBottomSheetFragmentResultMembershipLinkClick()) }

        // Cannot fail, since the field was assigned at the start of this method.
        return fragmentView!!
    }

    private fun updateMenuItems() {
        val isSubscriber = userRepository.user?.subscriber ?: false
        fragmentView?.updateMembershipState(isSubscriber)
    }

    private fun updateNotificationsBadge() {
        val hasUnreadNotifications = notificationsManager.notificationsRepository.hasUnreadNotifications
        fragmentView?.updateNotificationBadge(hasUnreadNotifications)
    }

    /**
     * Serializable so instances can travel in a Bundle; the host tells actions apart by subclass,
     * and only the two link results carry data.
     */
    abstract class MenuBottomSheetFragmentResult : Serializable

    class MenuBottomSheetFragmentResultOpenProfile : MenuBottomSheetFragmentResult()

    class MenuBottomSheetFragmentResultOpenNotifications : MenuBottomSheetFragmentResult()

    class MenuBottomSheetFragmentResultOpenLink(val url: String) : MenuBottomSheetFragmentResult()

    class MenuBottomSheetFragmentResultOpenLinkInAppBrowser(val url: String, val title: String) : MenuBottomSheetFragmentResult()

    class MenuBottomSheetFragmentResultOpenAR : MenuBottomSheetFragmentResult()

    class MenuBottomSheetFragmentResultCloseMenu : MenuBottomSheetFragmentResult()

    class MenuBottomSheetFragmentResultMembershipLinkClick : MenuBottomSheetFragmentResult()

    /**
     * Wraps the result under the private bundle key and hands it to the framework overload under
     * the public request key.
     */
    private fun setFragmentResult(fragmentResult: MenuBottomSheetFragmentResult) {
        val bundle = Bundle()
        bundle.putSerializable(fragmentResultBundleKey, fragmentResult)
        setFragmentResult(fragmentResultRequestKey, bundle)
    }

    companion object {
        const val fragmentResultRequestKey = "MenuBottomSheetFragmentResultRequestKey"
        private const val fragmentResultBundleKey = "MenuBottomSheetFragmentResultBundleKey"

        /**
         * Returns null when the key is absent or holds anything other than a menu result, such as
         * a bundle not produced here.
         */
        fun getResult(bundle: Bundle): MenuBottomSheetFragmentResult? {
            val result = bundle.getSerializable(fragmentResultBundleKey)
            return if(result is MenuBottomSheetFragmentResult) {
                result
            } else {
                null
            }
        }
    }

    /**
     * User-repository notifications refresh the membership state, notifications-repository ones
     * refresh the badge, and any other argument, including null, is ignored.
     */
    override fun update(o: Observable?, arg: Any?) {
        when(arg) {
            is UserRepository.DidUpdateNotification -> { updateMenuItems() }
            is UserRepository.DidSetNotification -> { updateMenuItems() }
            is UserRepository.WillClearNotification -> { updateMenuItems() }
            is NotificationsRepository.DidUpdateNotification -> { updateNotificationsBadge() }
            is NotificationsRepository.DidUpdateReadNotificationIds -> { updateNotificationsBadge() }
        }
    }
}
