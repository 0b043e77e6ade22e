/*
 * Hosts the signed-in app shell: a custom toolbar, a bottom tab bar bound to a navigation graph, a
 * shop badge, and modal dialogs for the in-app browser, notifications and email verification.
 * onCreate first restarts the app from its launch intent if the splash setup has not run. It then
 * sends signed-out users to the signed-out state, and only the signed-in path runs
 * setupMainActivity, which creates the views the other methods look up by id. The lifecycle
 * callbacks work in pairs: onStart registers the local deep-link receiver and onStop removes it,
 * while onResume connects the live services and onPause disconnects them. The cart and livestream
 * repositories report changes through java.util.Observer, and update refreshes the matching badge.
 */
package com.jalverel.helpontour

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.NavigationUI
import com.jalverel.helpontour.API.Requests.UpdateUserAvatarRequest
import com.jalverel.helpontour.API.Requests.UpdateUserRequest
import com.jalverel.helpontour.API.services.UpdateCurrentUserService
import com.jalverel.helpontour.Components.CentralButton
import com.jalverel.helpontour.Components.ToolbarButton
import com.jalverel.helpontour.Data.CartRepository
import com.jalverel.helpontour.Data.UserRepository
import com.jalverel.helpontour.Extensions.applyUIConfig
import com.jalverel.helpontour.Extensions.hexToColor
import com.jalverel.helpontour.Misc.ActionCableManager
import com.jalverel.helpontour.Misc.DrawableBuilder
import com.jalverel.helpontour.Misc.HelpOnTourToolbar
import com.jalverel.helpontour.Misc.NotificationHandler
import com.jalverel.helpontour.Misc.PermissionManager
import com.jalverel.helpontour.Misc.ToolbarManager
import com.jalverel.helpontour.Misc.UserProfileUpdater
import com.jalverel.helpontour.ModalDialog.ModalDialogFragment
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration
import com.jalverel.helpontour.Modules.Browser.ModalWebBrowserFragment
import com.jalverel.helpontour.Modules.livestream.CurrentLivestreamRepository
import com.jalverel.helpontour.Modules.livestream.LivestreamRepository
import com.jalverel.helpontour.Modules.menu.MenuBottomSheetFragment
import com.jalverel.helpontour.Modules.navigation.NavigationFragment
import com.jalverel.helpontour.Modules.notifications.NotificationsFragment
import com.jalverel.helpontour.Modules.notifications.NotificationsManager
import com.jalverel.helpontour.Modules.verification.EmailVerificationFragment
import com.jalverel.helpontour.UIConfigComponents.LabelParams
import com.jalverel.helpontour.main_activity.openPrivateProfile
import com.jalverel.helpontour.main_activity.showScanner
import com.jalverel.helpontour.main_activity.updateLivestreamTabbarBadge
import com.jalverel.helpontour.main_activity.updateTabbar
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.lang.ref.WeakReference
import java.net.URL
import java.util.Observable
import java.util.Observer
import org.jetbrains.anko.dip
import org.jetbrains.anko._RelativeLayout

/**
 * Implements Observer so that App.cartRepository and currentLivestreamRepository can send change
 * notifications to update().
 */
class MainActivity : AppCompatActivity(), Observer {
    /**
     * Created while the activity is being constructed, so it receives this activity before
     * onCreate runs.
     */
    val permissionsManager : PermissionManager = PermissionManager(this)
    private var shopBadge : RelativeLayout? = null
    /**
     * Stays null until setupMainActivity runs, so the toolbar helpers below, which use safe calls,
     * do nothing on the signed-out path.
     */
    var toolbarManager : ToolbarManager? = null; private set
    /**
     * Assigned in onCreate only after the splash check passes, so the early-return path leaves it
     * uninitialized.
     */
    lateinit var userProfileUpdater: UserProfileUpdater; private set
    /**
     * Reassigned on every onStart with the current navController, not once in onCreate.
     */
    lateinit var notificationsHandler : NotificationHandler; private set

    /**
     * Held weakly so a dismissed menu can be garbage-collected, and openMenu reads it only to
     * avoid showing a second sheet while one is still added.
     */
    private var currentMenuDialogFragmentRef: WeakReference<MenuBottomSheetFragment>? = null

    //Activity results
    public var waitForActivityResult: ((Int, Int, Intent?) -> Unit)? = null
    /**
     * Single slots, so only the most recently assigned callback receives results. onActivityResult
     * forwards all three values, but onRequestPermissionsResult passes on only the request code.
     */
    public var waitForPermissionsResult: ((Int) -> Unit)? = null


    /**
     * These getters call findViewById on every access and never cache the result, so they resolve
     * only once setupMainActivity has set the content view.
     */
    val bottomNavigationView : BottomNavigationView
        get() = findViewById(R.id.tabbar)

    private val toolbarContainer : RelativeLayout
        get() = findViewById(R.id.toolbarContainer)

    /**
     * Looked up again from the navigationHost view on every access.
     */
    val navController : NavController
        get() = Navigation.findNavController(this, R.id.navigationHost)

    private val bottomNavigationViewContainer : ViewGroup?
        get() = findViewById(R.id.tabbar_container)

    val scanButtonContainer : RelativeLayout
        get() = findViewById(R.id.scan_button_container)

    /**
     * Delegates to the App-level instances, so this activity and the rest of the app share the
     * same managers and repositories.
     */
    private val actionCableManager: ActionCableManager
        get() = App.actionCableManager

    private val notificationsManager: NotificationsManager
        get() = App.notificationsManager

    val userRepository : UserRepository
        get() = App.userRepository

    val updateCurrentUserService: UpdateCurrentUserService
        get() = App.updateCurrentUserService

    /**
     * Receives local broadcasts with the action "DeepLinkIntent" while the activity is started.
     * Intents without extras are ignored, and the bundle goes to the ask-user handler instead of
     * the direct handler that onStart uses.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val bundle = intent?.extras
            if (bundle != null) {
                notificationsHandler.askUserAndHandleNotificationWithBundle(bundle)
            }
        }
    }

    /**
     * Created on first access through createCurrentLivestreamRepository, which on the signed-in
     * path is the addObserver call in setupMainActivity.
     */
    val currentLivestreamRepository: CurrentLivestreamRepository by lazy { createCurrentLivestreamRepository() }

    lateinit var centralButton: CentralButton
        private set

    /**
     * pushNotificationBundle is kept in the companion so it outlives a single instance. The
     * signed-out branch of onCreate stores it, and a later onStart consumes it.
     */
    companion object {
        const val LIVESTREAM_ACTIVITY_RESULT = 1
        var pushNotificationBundle: Bundle? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // If SplashActivity has not marked initialization, the task is cleared and the launch
        // intent is restarted without animation. super.onCreate still has to run first, because
        // the framework throws SuperNotCalledException otherwise.
        if (!SplashActivity.Constants.hasBeenInitialized) {
            super.onCreate(savedInstanceState)
            finishAffinity()
            packageManager.getLaunchIntentForPackage(packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }.also {
                startActivity(it)
            }
            return
        }

        // The theme and UI config are applied before super.onCreate so that views inflated later
        // pick them up.
        setTheme(R.style.AppTheme)
        applyUIConfig()
        super.onCreate(savedInstanceState)

        centralButton = CentralButton(this)

        userProfileUpdater = UserProfileUpdater(
            this,
            userRepository,
            UpdateUserRequest(),
            UpdateUserAvatarRequest()
        )

        // Signed-out users get no layout. Any launch extras are kept in the companion so they can
        // be handled after sign-in.
        if (!App.credentialsStore.isSignedIn) {
            if (this.intent.extras != null) {
                pushNotificationBundle = this.intent.extras
            }
            signOut()
        } else {
            setupMainActivity()
        }
    }

    override fun onStart() {
        super.onStart()
        registerBroadcastReceiver()
        notificationsHandler = NotificationHandler(this, navController)
        // Extras on the current intent replace any bundle stored earlier.
        if (this.intent.extras != null) {
            pushNotificationBundle = this.intent.extras
        }

        // The payload is consumed once: the intent extras are swapped for an empty bundle and the
        // field is cleared, so the next onStart does not handle the same notification again.
        pushNotificationBundle?.let {
            intent.replaceExtras(Bundle())
            notificationsHandler.handleNotificationWithBundle(it)
            pushNotificationBundle = null
        }
    }

    /**
     * Matches the registration in onStart, so deep-link broadcasts are received only between
     * onStart and onStop.
     */
    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    /**
     * Removes the cart observer that setupMainActivity added.
     */
    override fun onDestroy() {
        super.onDestroy()
        App.cartRepository.deleteObserver(this)
    }

    /**
     * Stops waiting for a livestream and disconnects the action cable, so both are active only
     * between onResume and onPause.
     */
    override fun onPause() {
        super.onPause()
        currentLivestreamRepository.stopWaitingForLivestream()
        actionCableManager.disconnect()
    }

    /**
     * Refreshes the current user and notifications each time the activity comes to the foreground,
     * then resumes the livestream wait and the cable connection.
     */
    override fun onResume() {
        super.onResume()
        updateCurrentUserService.update()
        notificationsManager.reload()
        currentLivestreamRepository.startWaitingForLivestream()
        actionCableManager.connect()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        waitForActivityResult?.invoke(requestCode, resultCode, data)
    }

    /**
     * Pops fragments added directly to supportFragmentManager before letting the activity handle
     * back.
     */
    public override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStackImmediate()
        } else {
            super.onBackPressed()
        }
    }

    private fun registerBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(
            broadcastReceiver,
            IntentFilter("DeepLinkIntent")
        )
    }

    /**
     * Order matters here: the content view comes first so the id-based getters resolve. The start
     * destination is set to the first tab menu item before the graph is assigned, so navigation
     * opens on whichever tab updateTabbar placed first.
     */
    private fun setupMainActivity() {
        setContentView(R.layout.activity_main)
        val toolbar = HelpOnTourToolbar(this)
        toolbarContainer.addView(toolbar)

        findViewById<ConstraintLayout>(R.id.main_activity).setBackgroundColor(ArtistConfig.shared.primaryBgColor.hexToColor())
        toolbar.setBackgroundColor(ArtistConfig.shared.primaryBgColor.hexToColor())
        setSupportActionBar(toolbar)

        updateTabbar()

        navController.apply {
            val graphNavigation = navInflater.inflate(R.navigation.nav_graph)
            graphNavigation.startDestination =
                bottomNavigationView.menu.getItem(0).itemId
            graph = graphNavigation
            NavigationUI.setupWithNavController(bottomNavigationView, this)
        }

        toolbarManager = ToolbarManager(this, toolbar)

        // Passed to the toolbar manager as the graph's top-level destinations.
        val topLevelDestinationIds = setOf(
            R.id.updates_dest,
            R.id.tourTabbarFragment,
            R.id.join_dest,
            R.id.profile_dest,
            R.id.community_board_dest
        )

        toolbarManager?.setupWithNavController(navController, topLevelDestinationIds)

        // Runs after the tab bar is bound to the nav controller, so the Shop item view can be
        // searched for.
        this.createShopBadge()

        // Both observers are registered only on the signed-in path.
        App.cartRepository.addObserver(this)
        currentLivestreamRepository.addObserver(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        waitForPermissionsResult?.invoke(requestCode)
    }

    /**
     * Returns early while the previous sheet is still added, so repeated taps show a single menu.
     */
    fun openMenu() {
        val existingFragment = currentMenuDialogFragmentRef?.get()

        if (existingFragment?.isAdded == true) {
            return
        }

        val menuBottomSheetDialogFragment = MenuBottomSheetFragment()
        currentMenuDialogFragmentRef = WeakReference(menuBottomSheetDialogFragment)

        menuBottomSheetDialogFragment
            .show(supportFragmentManager.beginTransaction(), "BottomSheetDialogFragment")

        fun closeMenu(fragment: MenuBottomSheetFragment) {
            fragment.dismiss()
        }
        // The new sheet is passed as the lifecycle owner, so this listener is removed once that
        // sheet is destroyed.
        supportFragmentManager.setFragmentResultListener(
            MenuBottomSheetFragment.fragmentResultRequestKey,
            menuBottomSheetDialogFragment
        ) { requestKey: String, bundle: Bundle ->
            val result = MenuBottomSheetFragment.getResult(bundle)
            // Each branch runs its action and then dismisses the sheet. Result types not listed
            // here do nothing and leave the sheet open.
            when (result) {
                is MenuBottomSheetFragment.MenuBottomSheetFragmentResultOpenProfile -> {
                    openPrivateProfile()
                    closeMenu(menuBottomSheetDialogFragment)
                }
                is MenuBottomSheetFragment.MenuBottomSheetFragmentResultCloseMenu -> {
                    closeMenu(menuBottomSheetDialogFragment)
                }
                is MenuBottomSheetFragment.MenuBottomSheetFragmentResultOpenLink -> {
                    openExternalBrowser(result.url)
                    closeMenu(menuBottomSheetDialogFragment)
                }
                is MenuBottomSheetFragment.MenuBottomSheetFragmentResultOpenLinkInAppBrowser -> {
                    result.url?.let {
                        // A null or blank URL skips the browser, but the sheet is still closed. A
                        // missing title becomes an empty string.
                        if (it.isNotBlank()) openBrowser(it, result.title ?: "")
                    }
                    closeMenu(menuBottomSheetDialogFragment)
                }
                is MenuBottomSheetFragment.MenuBottomSheetFragmentResultMembershipLinkClick -> {
                    this.openJoinLink()
                    closeMenu(menuBottomSheetDialogFragment)
                }
                is MenuBottomSheetFragment.MenuBottomSheetFragmentResultOpenNotifications -> {
                    openNotifications()
                    closeMenu(menuBottomSheetDialogFragment)
                }
                is MenuBottomSheetFragment.MenuBottomSheetFragmentResultOpenAR -> {
                    showScanner()
                    closeMenu(menuBottomSheetDialogFragment)
                }
            }
        }
    }

    fun signOut() {
        App.appStateSwitcher.switchToSignedOutState(this)
    }

    fun resetToolbarState() {
        toolbarManager?.resetToolbarState()
    }

    fun setTitle(title: String, subtitle: String? = null, labelParams: LabelParams? = null) {
        toolbarManager?.setTitle(title, subtitle, labelParams)
    }

    fun setToolbarLeftIcon(icon: ToolbarButton, onClick: (() -> Unit)? = null) {
        toolbarManager?.setLeftIcon(icon, onClick)
    }

    fun setToolbarRightIcon(icon: ToolbarButton, onClick: (() -> Unit)? = null) {
        toolbarManager?.setRightIcon(icon, onClick)
    }

    /**
     * Hides the tab bar container and shrinks the nav host's bottom margin from 60dp to 0 so the
     * content takes its place. Returns quietly when the host container is not in the layout.
     */
    fun setBottomNavigationViewVisible(isVisible: Boolean) {
        val navHostFragmentView = findViewById<ViewGroup>(R.id.navigation_host_container) ?: return
        val visibility = if (isVisible) View.VISIBLE else View.GONE
        bottomNavigationViewContainer?.visibility = visibility
        (navHostFragmentView.layoutParams as ConstraintLayout.LayoutParams).bottomMargin =
            dip(if (isVisible) 60 else 0)
    }

    /**
     * Looks for the tab item titled exactly "Shop". If there is none, the badge is built but never
     * attached, and later visibility changes have no visible effect.
     */
    private fun createShopBadge() {
        val shopTitle = "Shop"
        val shopItemView: BottomNavigationItemView? =
            bottomNavigationView
                .findChildRecursively { view ->
                    (view as? BottomNavigationItemView)?.itemData?.title == shopTitle
                } as? BottomNavigationItemView

        // The badge is a 12dp square dot, hidden by default, anchored at the top centre of the
        // item and shifted right by a 12dp left margin.
        val badge = _RelativeLayout(this).apply {
            visibility = View.GONE
            background = DrawableBuilder.colorDrawable(R.color.red, 6.toDipFloat())

            layoutParams = FrameLayout.LayoutParams(dip(12), dip(12)).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                leftMargin = dip(12)
            }
        }
        shopItemView?.addView(badge)
        shopBadge = badge

        // Sets the initial visibility from the current cart before any cart notification arrives.
        updateShopBadge()
    }

    private fun updateShopBadge() {
        val order = App.cartRepository.order
        // The badge is visible only when the order exists and has at least one line item. A null
        // order, null lineItems or an empty list all hide it.
        val shouldBeVisible = !order?.lineItems.isNullOrEmpty()
        val visibility = if (shouldBeVisible) View.VISIBLE else View.GONE
        shopBadge?.visibility = visibility
    }

    /**
     * Shows email verification at the root of a NavigationFragment inside a modal. When
     * verification finishes, the join URL opens in the in-app browser, and closing that browser
     * refreshes the current user.
     */
    private fun showEmailVerification() {
        val modalDialogFragment = ModalDialogFragment()
        val navigationFragment = NavigationFragment()
        modalDialogFragment.contentFragment = navigationFragment
        modalDialogFragment.show(
            supportFragmentManager.beginTransaction(),
            "NavigationFragment"
        )
        val emailVerificationFragment = EmailVerificationFragment(fullscreen = true, showBottomNavigation = false)
        emailVerificationFragment.onClose = { modalDialogFragment.dismiss() }
        emailVerificationFragment.onFinish = {
            this.openBrowser(AppConfig.shared.joinUrl, "") { updateCurrentUserService.update() }
        }
        navigationFragment.pushRootFragment(emailVerificationFragment)
    }

    /**
     * The dialog tag includes the title, so omitting it gives "ModalWebBrowserFragment_null".
     * Closing the page dismisses the modal and then runs onDismiss.
     */
    fun openBrowser(url: String, title: String? = null, onDismiss: (() -> Unit)? = null) {
        val modalDialogFragment = ModalDialogFragment()
        val modalWebBrowserFragment = ModalWebBrowserFragment()
        modalWebBrowserFragment.setup(url, title)
        modalDialogFragment.contentFragment = modalWebBrowserFragment
        modalWebBrowserFragment.onClose = {
            modalDialogFragment.dismiss()
            onDismiss?.invoke()
        }
        modalDialogFragment.show(
            supportFragmentManager.beginTransaction(),
            "ModalWebBrowserFragment_$title"
        )
    }

    /**
     * Uses the same modal-and-onClose pattern as openBrowser, with a NotificationsFragment as the
     * content.
     */
    private fun openNotifications() {
        val modalDialogFragment = ModalDialogFragment()
        val notificationsFragment = NotificationsFragment()
        modalDialogFragment.contentFragment = notificationsFragment
        notificationsFragment.onClose = {
            modalDialogFragment.dismiss()
        }

        modalDialogFragment.show(
            supportFragmentManager.beginTransaction(),
            "ModalWebBrowserFragment_$title"
        )
    }

    private fun openJoinLink() {
        // Only an explicit true enables the check, so null or false skips straight to the join
        // page.
        val requireEmailVerificationBeforeSubscribing = AppConfiguration.shared.requireEmailVerificationBeforeSubscribing
        if (requireEmailVerificationBeforeSubscribing == true) {
            val user = this.userRepository.user

            // A missing user counts as unverified, so it also gets the verification flow.
            if (user?.isEmailVerified != true) {
                showEmailVerification()
                return
            }
        }

        openBrowser(AppConfig.shared.joinUrl, "") { updateCurrentUserService.update() }
    }

    /**
     * Parsing through URL and then URI rejects strings that are not valid absolute URLs. The
     * malformed-URL, URI-syntax and no-handling-activity exceptions are all swallowed by
     * runCatching, so a failed link does nothing.
     */
    private fun openExternalBrowser(link: String) {
        runCatching {
            val url = URL(link)
            Intent(Intent.ACTION_VIEW, Uri.parse(url.toURI().toString())).apply {
                startActivity(this)
            }
        }
    }

    /**
     * Dispatches on the notification object passed as arg. Any other arg is ignored.
     */
    override fun update(observable: Observable?, arg: Any?) {
        when (arg) {
            is CartRepository.DidUpdateNotification -> updateShopBadge()
            is LivestreamRepository.LivestreamUpdated -> {
                // The tab badge is shown only when a livestream exists and isOngoing returns true.
                val hasLivestream = currentLivestreamRepository.livestream?.isOngoing() == true
                updateLivestreamTabbarBadge(hasLivestream)
            }
        }
    }

    /**
     * Equivalent to setTitle with no subtitle or label params. It does nothing before
     * setupMainActivity has created the toolbar manager.
     */
    fun updateToolbarTitle(title: String) {
        toolbarManager?.setTitle(title)
    }
}
