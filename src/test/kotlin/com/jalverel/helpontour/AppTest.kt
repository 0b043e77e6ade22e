package com.jalverel.helpontour

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.jalverel.helpontour.Misc.HelpOnTourToolbar
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration
import com.jalverel.helpontour.stubs.StubServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app from its own start against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = StubServer()

    @Before
    fun pointAppAtServer() {
        AppConfig.shared.apiUrl = server.apiUrl
        AppConfig.shared.cableUrl = server.cableUrl
        AppConfiguration.shared = AppConfiguration()
        SplashActivity.Constants.hasBeenInitialized = false
        MainActivity.pushNotificationBundle = null
    }

    @After
    fun stopServer() = server.close()

    /** Runs the main looper until condition holds, while the server answers on other threads. */
    fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Starts the activity that the app started last, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> startNext(): ActivityController<T> {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).create()
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        return controller
    }

    fun launch(signedIn: Boolean = true): ActivityController<MainActivity> {
        if (signedIn) App.credentialsStore.token = "token"
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        waitFor { SplashActivity.Constants.hasBeenInitialized }
        return startNext()
    }

    fun View.withText(text: String) = findChildRecursively { (it as? TextView)?.text?.toString() == text }

    val MainActivity.toolbar get() = window.decorView.findChildRecursively { it is HelpOnTourToolbar } as HelpOnTourToolbar
}
