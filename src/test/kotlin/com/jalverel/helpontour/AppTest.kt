/*
 * Robolectric tests drive the app as a user would. Each test gets a fresh StubServer and points
 * the app's API and cable URLs at it. launch then starts SplashActivity and follows the queue of
 * started activities into MainActivity. Helpers find views by text or type, tap them, and poll the
 * main looper with waitFor until network results have been posted back. The reset in
 * pointAppAtServer runs before each test because AppConfiguration.shared, the splash flag and the
 * pending push bundle live for the whole process and would otherwise leak from one test into the
 * next.
 */
package com.jalverel.helpontour

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.Activity.RESULT_OK
import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.MediaStore.EXTRA_OUTPUT
import android.view.*
import android.webkit.WebView
import android.widget.*
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.exifinterface.media.ExifInterface
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.jalverel.helpontour.Components.CloseButton
import com.jalverel.helpontour.Data.Order
import com.jalverel.helpontour.Misc.HelpOnTourToolbar
import com.jalverel.helpontour.ModalDialog.ModalDialogFragment
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration.Link
import com.jalverel.helpontour.Modules.livestream.Livestream
import com.jalverel.helpontour.Modules.notifications.Notification
import com.jalverel.helpontour.UIConfigComponents.*
import com.jalverel.helpontour.stubs.*
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.jetbrains.anko.dip
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*

/** Runs the app from its own start against the stub server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // JUnit creates a new object for each test method, so every test starts with a new server
    // holding the default user, no notifications and no livestream or order.
    val server = StubServer()
    // Computed on each access rather than stored, so it always refers to the application
    // Robolectric set up for the running test.
    val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun pointAppAtServer() {
        // MockWebServer picks a free port for each server, so these URLs must be set again for
        // every test before the app makes any request.
        AppConfig.shared.apiUrl = server.apiUrl
        AppConfig.shared.cableUrl = server.cableUrl
        // Clears any configuration an earlier test's splash stored, so a failed app_configuration
        // fetch leaves the defaults in place.
        AppConfiguration.shared = AppConfiguration()
        // SplashActivity sets this flag after its configuration request.
        // launchWithoutSplashOrSignedOut depends on it starting as false.
        SplashActivity.Constants.hasBeenInitialized = false
        // This static outlives the activities, so resetting it keeps a push from one test out of
        // the next.
        MainActivity.pushNotificationBundle = null
    }

    // Shutting the server down after each test frees its port and closes any cable socket still
    // open.
    @After
    fun stopServer() = server.close()

    /** Idles the main looper until condition holds. */
    fun waitFor(condition: () -> Boolean) {
        // 500 rounds of idling with a 10 ms sleep give about five seconds before the test fails.
        // The sleep gives background threads, such as the server's, time to respond and post
        // results to the main looper.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // The condition is checked after each idle, so tasks posted in that round count, and a
            // condition that is already true returns after one round.
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    // Unlike waitFor, this always spends about 300 ms idling. It is for checks that something did
    // not happen, or that late tasks have run.
    fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> startNext(): ActivityController<T> {
        // The next activity may be started from an asynchronous callback, such as SplashActivity's
        // configuration request, so the test waits for it to be queued.
        waitFor { app.peekNextStartedActivity() != null }
        // Reading nextStartedActivity removes the intent from the queue, unlike the peek above.
        val intent = app.nextStartedActivity
        // Builds whichever class the intent names, using that same intent, so the activity sees
        // the extras the app passed.
        val controller = buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).create()
        // An activity that finished while being created is left there rather than taken on to
        // resume.
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        return controller
    }

    fun launch(signedIn: Boolean = true): ActivityController<MainActivity> {
        // Any token string works. StubServer only checks that an Authorization header is present
        // and non-blank.
        if (signedIn) App.credentialsStore.token = "token"
        // setup takes the splash through create to resume. When the user is signed out, the
        // returned MainActivity goes on to start the sign-in screen, and the caller picks that up
        // with startNext.
        buildActivity(SplashActivity::class.java).setup()
        return startNext()
    }

    // Matches the full displayed text exactly, so a partial label is not found. The cast gives
    // null when no view matches.
    fun View.withText(text: String) = findChildRecursively { (it as? TextView)?.text?.toString() == text } as TextView?
    fun View.tap(text: String) = withText(text)!!.performClick()
    // Dialogs and bottom sheets have windows of their own and are not under this view. modal and
    // menu are used for those.
    val Activity.screen: View get() = window.decorView
    val MainActivity.toolbar get() = screen.findChildRecursively { it is HelpOnTourToolbar } as HelpOnTourToolbar
    val MainActivity.destination get() = navController.currentDestination?.id
    // The last ModalDialogFragment in the manager's list is taken as the top one. Gives null when
    // none is shown or its view does not exist yet.
    fun MainActivity.modal() = supportFragmentManager.fragments.filterIsInstance<ModalDialogFragment>().lastOrNull()?.view
    // Gives null once the sheet fragment has been removed. The helpers below use that to tell that
    // the menu has closed.
    fun MainActivity.menu() = supportFragmentManager.findFragmentByTag("BottomSheetDialogFragment")?.view

    fun MainActivity.showMenu(): View {
        // The test also waits for any earlier menu to be gone, so the click does not land while
        // that menu is still closing.
        waitFor { toolbar.leftContainer.childCount > 0 && menu() == null }
        // The first left toolbar icon is the menu button that UpdatesFragment adds from the
        // updates config.
        toolbar.leftContainer.getChildAt(0).performClick()
        waitFor { menu() != null }
        return menu()!!
    }

    fun MainActivity.choose(row: String) {
        showMenu().tap(row)
        // Waiting for the sheet to close keeps the next step from finding the old menu.
        waitFor { menu() == null }
    }

    /** Closes the top modal once it shows text; returns its page's URL. */
    fun MainActivity.closeModal(text: String): String? {
        // Waiting on the expected text makes sure the intended modal is on top, not one opened
        // earlier.
        waitFor { modal()?.withText(text) != null }
        val modal = modal()!!
        modal.findChildRecursively { it is CloseButton }!!.performClick()
        // The WebView is looked up in the view found before the close click. shadowOf gives the
        // last URL loaded into it, or null when the modal has no WebView.
        return (modal.findChildRecursively { it is WebView } as WebView?)?.let { shadowOf(it).lastLoadedUrl }
    }
}

class StartExample : AppTest() {
    @Test
    fun start() = with(launch().get()) {
        waitFor { toolbar.titleView.text.isNotEmpty() }
        // Prints the title and the tab titles. The test asserts nothing beyond the title
        // appearing.
        println("Toolbar: ${toolbar.titleView.text}; tabs: ${(0 until bottomNavigationView.menu.size()).map { bottomNavigationView.menu.getItem(it).title }}")
    }
}

class MainScreenTest : AppTest() {
    @Test
    fun launchSignedInShowsConfiguredMainScreen() = with(launch().get()) {
        // The title and both toolbar buttons come from UIConfig.shared.updates once
        // UpdatesFragment's view exists, so all three are awaited together.
        waitFor { toolbar.titleView.text == "Latest updates" && toolbar.rightContainer.withText("Me") != null && toolbar.leftContainer.childCount > 0 }
        assertEquals(Color.parseColor("#1E2A3A"), (toolbar.background as ColorDrawable).color)
        // Switching tabs must replace the title that UpdatesFragment set.
        bottomNavigationView.selectedItemId = R.id.shop_dest
        waitFor { toolbar.titleView.text == "Shop" }
    }

    @Test
    fun launchWithoutSplashOrSignedOut() {
        // MainActivity created before the splash has run must send the user to SplashActivity.
        buildActivity(MainActivity::class.java).create()
        assertEquals(SplashActivity::class.java.name, app.nextStartedActivity.component!!.className)
        // When signed out, the chain runs splash, then MainActivity, then the sign-in screen. Its
        // button stores a token and starts the splash again.
        launch(signedIn = false)
        startNext<SignInActivity>().get().screen.tap("Sign in")
        startNext<SplashActivity>()
        assertFalse(startNext<MainActivity>().get().isFinishing)
    }

    @Test
    fun toolbarAndTabBarCalls() = with(launch().get()) {
        var clicked = false
        // The LabelParams colour is a hex string. #FF0000 parses to Color.RED, which the assertion
        // below expects.
        setTitle("Title", "Subtitle", LabelParams("#FF0000"))
        setToolbarLeftIcon(CloseButton(this)) { clicked = true }
        toolbar.leftContainer.getChildAt(0).performClick()
        assertEquals(listOf(true, Color.RED, "Subtitle"), listOf(clicked, toolbar.titleView.currentTextColor, toolbar.subtitleView.text))
        // The bottom margin of the navigation host reserves room for the tab bar: 0 when the bar
        // is hidden and 60 dp when it is shown.
        val content = findViewById<View>(R.id.navigation_host_container).layoutParams as ViewGroup.MarginLayoutParams
        setBottomNavigationViewVisible(false)
        assertEquals(0, content.bottomMargin)
        setBottomNavigationViewVisible(true)
        assertEquals(dip(60), content.bottomMargin)
    }
}

class PushNotificationsTest : AppTest() {
    /**
     * Builds the intent these tests deliver, either as the extras of an activity or as a local
     * broadcast.
     */
    private fun push(link: String) = Intent("DeepLinkIntent").putExtras(bundleOf("title" to "Tour", "body" to "New dates", "link" to link))

    @Test
    fun extrasOpenTheirLinkOnce() {
        launch()
        val shop = buildActivity(MainActivity::class.java, push("app://shop")).setup().get()
        val news = buildActivity(MainActivity::class.java, push("https://example.com/news")).setup()
        waitFor { shop.destination == R.id.shop_dest && news.get().modal() != null }
        // After a stop and a start, the same extras must not be handled again. A second modal
        // would raise the fragment count above two.
        news.stop().start()
        settle()
        assertEquals(2, news.get().supportFragmentManager.fragments.size)
    }

    @Test
    fun broadcastAsksFirstWhileStarted() {
        // Its instance is static: activities of earlier tests would still receive.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        val controller = launch()
        // Sends the push, idles so the receiver runs, and returns the newest AlertDialog.
        val send = { link: String ->
            LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(push(link))
            settle()
            ShadowAlertDialog.getLatestAlertDialog()
        }
        val dialog = send("app://shop")
        // While the activity is started, a push is shown as a dialog with its title and body
        // instead of opening its link at once.
        assertEquals("Tour" to "New dates", shadowOf(dialog).title to shadowOf(dialog).message)
        // Only confirming the dialog opens the link.
        dialog.getButton(BUTTON_POSITIVE).performClick()
        waitFor { controller.get().destination == R.id.shop_dest }
        controller.stop()
        // After stop, a broadcast must not show a new dialog, so the latest dialog is still the
        // first one.
        assertSame(dialog, send("app://livestream"))
    }

    @Test
    fun pushWhileSignedOutIsHandledAfterSignIn() {
        launch(signedIn = false)
        buildActivity(MainActivity::class.java, push("app://shop")).create()
        // Drops what the signed-out activities started, so startNext below sees only the sign-in
        // flow.
        app.clearNextStartedActivities()
        buildActivity(SignInActivity::class.java).setup().get().screen.tap("Sign in")
        startNext<SplashActivity>()
        val activity = startNext<MainActivity>().get()
        // The shop link opens in the MainActivity the splash starts after sign-in, not in the one
        // that received the push.
        waitFor { activity.destination == R.id.shop_dest }
    }
}

class ServerSyncTest : AppTest() {
    @Test
    fun resumeRefreshesUserAndKeepsItOnError() {
        val controller = launch()
        val membership = controller.get().showMenu().withText("Become a member")!!
        // Changing the user on the server and then pausing and resuming shows that resume fetches
        // the user again.
        server.user = server.user.copy(subscriber = true)
        controller.pause().resume()
        waitFor { membership.visibility == View.GONE }
        // With the server shut down the refresh fails, and the user stored by the last success
        // must be kept.
        server.close()
        controller.pause().resume()
        settle()
        assertTrue(App.userRepository.user!!.subscriber)
    }

    @Test
    fun unreadNotificationsShowMenuDotUntilRead() {
        server.notifications = listOf(Notification(1, "Tour dates"))
        val row = launch().get().showMenu().withText("Notifications")!!
        // Index 2 of compoundDrawables is the right-hand drawable: the order is left, top, right,
        // bottom. Opening the notifications must clear it.
        waitFor { row.compoundDrawables[2] != null }
        row.performClick()
        waitFor { row.compoundDrawables[2] == null }
    }

    @Test
    fun ongoingLivestreamBadgeWhileResumed() {
        // The status ongoing shows a badge on the livestream tab, and ended removes it.
        server.livestream = Livestream("ongoing")
        val controller = launch()
        val tabbar = controller.get().bottomNavigationView
        waitFor { tabbar.getBadge(R.id.livestream_dest) != null }
        server.livestream = Livestream("ended")
        // runToEndOfTasks also runs delayed tasks, so a scheduled check happens without real
        // waiting.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        waitFor { tabbar.getBadge(R.id.livestream_dest) == null }
        controller.pause()
        settle()
        val requests = server.requestCount
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        settle()
        // After pause, no scheduled check may reach the server, so the request count must not
        // change while delayed tasks run.
        assertEquals(requests, server.requestCount)
    }

    @Test
    fun cartWithLineItemsShowsShopDot() {
        val controller = launch()
        val shop = controller.get().screen.findChildRecursively { (it as? BottomNavigationItemView)?.itemData?.title == "Shop" } as ViewGroup
        // An order with one line item, then an empty order, so the shop tab's last child must
        // first be shown and then hidden.
        for (order in listOf(Order(listOf(Order.LineItem(1))), Order(emptyList()))) {
            server.order = order
            controller.pause().resume()
            waitFor { shop.getChildAt(shop.childCount - 1).isShown == order.lineItems!!.isNotEmpty() }
        }
        controller.destroy()
        // Destroying the activity must unregister every cart observer it added.
        assertEquals(0, App.cartRepository.countObservers())
    }

    @Test
    fun cableBroadcastReloadsNotificationsWhileResumed() {
        val controller = launch()
        waitFor { server.subscriptions.size == 1 }
        // Waits for the cable subscription, then settles so the connection is fully set up before
        // the broadcast.
        settle()
        server.notifications = listOf(Notification(2, "Live now"))
        // The text of the message does not matter. StubServer wraps it for NotificationsChannel,
        // and the app must reload the notifications from the server.
        server.broadcast("new notification")
        waitFor { App.notificationsManager.notificationsRepository.notifications.size == 1 }
        controller.pause()
        // Pausing must close the cable socket, which StubServer drops from subscriptions in
        // onClosing.
        waitFor { server.subscriptions.isEmpty() }
    }
}

class MenuTest : AppTest() {
    @Test
    fun menuOpensOnceAndCloses() = with(launch().get()) {
        // The observer count is taken before the menu opens. Closing the menu must remove whatever
        // opening it added.
        val observers = App.userRepository.countObservers()
        val menu = showMenu()
        // A second openMenu while the menu is showing must not add another sheet.
        openMenu()
        settle()
        assertEquals(1, supportFragmentManager.fragments.count { it.tag == "BottomSheetDialogFragment" })
        menu.tap("Close")
        waitFor { menu() == null && App.userRepository.countObservers() == observers }
    }

    @Test
    fun notificationsScannerAndProfileRows() = with(launch().get()) {
        choose("Notifications")
        closeModal("Notifications")
        choose("AR scanner")
        // Without camera permission, choosing the scanner first asks for it.
        assertEquals(ACTION_REQUEST_PERMISSIONS, app.nextStartedActivity.action)
        app.grantPermissions(CAMERA)
        // The permission is granted on the shadow app first. Only the request code is passed, with
        // empty result arrays.
        onRequestPermissionsResult(shadowOf(this).lastRequestedPermission.requestCode, arrayOf(), intArrayOf())
        assertEquals(ScannerActivity::class.java.name, app.nextStartedActivity.component!!.className)
        choose("Profile")
        assertEquals(R.id.profile_dest, destination)
    }

    @Test
    fun linkRows() {
        // Three links: one to open outside the app, one that is not a valid URL, and one to open
        // in the app.
        server.appConfiguration = AppConfiguration(links = listOf(Link("Site", "https://example.com/site"),
            Link("Broken", "not a link"), Link("Blog", "https://example.com/blog", inApp = true)))
        with(launch().get()) {
            listOf("Site", "Broken").forEach { choose(it) }
            assertEquals("https://example.com/site", app.nextStartedActivity.dataString)
            // Site starts an outside activity with its URL, and Broken starts nothing.
            assertNull(app.nextStartedActivity)
            choose("Blog")
            assertEquals("https://example.com/blog", closeModal("Blog"))
        }
    }

    @Test
    fun membershipRowVerifiesEmailFirstThenOpensJoinPage() {
        // With verification required, the membership row first shows EmailVerificationFragment's
        // Continue button.
        server.appConfiguration = AppConfiguration(requireEmailVerificationBeforeSubscribing = true)
        with(launch().get()) {
            choose("Become a member")
            waitFor { modal()?.withText("Continue") != null }
            // Continue refreshes the user and moves on only after the server reports the email as
            // verified.
            server.user = server.user.copy(isEmailVerified = true)
            modal()!!.tap("Continue")
            waitFor { modal()?.findChildRecursively { it is WebView } != null }
            server.user = server.user.copy(subscriber = true)
            assertEquals("https://example.com/join", closeModal(""))
            // After the join page closes, the app's user must pick up the server's subscriber
            // flag.
            waitFor { App.userRepository.user!!.subscriber }
        }
    }
}

class ProfileTest : AppTest() {
    private lateinit var activity: MainActivity

    @Before
    fun openProfile() = with(launch().get()) {
        // FileProvider caches its roots statically; each test has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        activity = this
        waitFor { toolbar.rightContainer.childCount > 0 }
        // The only right-hand toolbar icon is the profile button, which opens the profile screen.
        toolbar.rightContainer.getChildAt(0).performClick()
        waitFor { screen.withText("Change avatar") != null }
    }

    /**
     * The tests use option 0 for the camera and 1 for the gallery. Returns the intent the app
     * started for a result.
     */
    private fun pickAvatar(option: Int): Intent {
        activity.screen.tap("Change avatar")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun galleryAvatarUploadsItsBytes() {
        val gif = File(activity.cacheDir, "a.gif").apply { writeText("GIF89a") }
        val uri = FileProvider.getUriForFile(activity, "com.jalverel.sample_artist.provider", gif)
        // The file holds only a GIF signature. The BitmapFactory hints make it decode as 3 by 2,
        // which the upload query must report.
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, 3, 2)
        shadowOf(activity).receiveResult(pickAvatar(1), RESULT_OK, Intent().setData(uri))
        waitFor { App.userRepository.user?.avatar != null }
        // The upload must send the raw bytes with their type, and the size as query parameters.
        assertEquals(listOf("image/gif", "width=3&height=2", "GIF89a"),
            server.avatar!!.run { listOf(getHeader("Content-Type"), requestUrl!!.query, body.readUtf8()) })
    }

    @Test
    fun cameraAvatarAsksPermissionThenRotates() {
        // The camera option first asks for permission instead of starting the capture.
        assertEquals(ACTION_REQUEST_PERMISSIONS, pickAvatar(0).action)
        app.grantPermissions(CAMERA)
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(), intArrayOf())
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        val photo = File(activity.cacheDir, "image.tmp")
        ImageIO.write(BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        // EXIF orientation 6 means the image is turned 90 degrees, so the 4 by 2 capture must be
        // uploaded as width 2 and height 4.
        ExifInterface(photo).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        ShadowBitmapFactory.provideWidthAndHeightHints(capture.getParcelableExtra(EXTRA_OUTPUT), 4, 2)
        // The result data is null because the camera writes to the EXTRA_OUTPUT URI instead of
        // returning the image.
        shadowOf(activity).receiveResult(capture, RESULT_OK, null)
        waitFor { server.avatar != null }
        assertEquals("width=2&height=4", server.avatar!!.requestUrl!!.query)
        // The temporary capture file must be deleted once it has been uploaded.
        assertFalse(photo.exists())
    }

    @Test
    fun nameIsSavedUnlessEmpty() {
        val name = activity.screen.findChildRecursively { it is EditText } as EditText
        for (typed in listOf("New name", "")) {
            name.setText(typed)
            activity.screen.tap("Save")
            // The second, empty name must leave the first one in place. StubServer answers 422 to
            // a blank name.
            waitFor { App.userRepository.user?.name == "New name" }
        }
        settle()
        assertEquals("New name", server.user.name)
    }

    @Test
    fun preferencesShowPlatformVersion() = waitFor { activity.screen.withText("Platform version") != null && activity.screen.withText("1.17.0") != null }
}
