package com.jalverel.helpontour

import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import com.jalverel.helpontour.Components.ProfileButton
import com.jalverel.helpontour.Extensions.hexToColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {
    @Test
    fun launchSignedInShowsConfiguredMainScreen() {
        val activity = launch().get()
        waitFor { activity.toolbar.titleView.text == "Latest updates" }
        assertEquals("#1E2A3A".hexToColor(), (activity.toolbar.background as ColorDrawable).color)
        val tabs = activity.bottomNavigationView.menu
        assertEquals(listOf("Updates", "Shop", "Live", "Tour"), (0 until tabs.size()).map { tabs.getItem(it).title })
        assertEquals(R.id.updates_dest, activity.navController.currentDestination!!.id)
        val profileButton = activity.toolbar.rightContainer.getChildAt(0) as ProfileButton
        assertNotNull(profileButton.withText("Me"))
        assertEquals("Menu", activity.toolbar.leftContainer.getChildAt(0).contentDescription)

        activity.bottomNavigationView.selectedItemId = R.id.shop_dest
        waitFor { activity.toolbar.titleView.text == "Shop" }
        val webView = activity.window.decorView.findChildRecursively { it is WebView } as WebView
        assertEquals("https://example.com/shop", shadowOf(webView).lastLoadedUrl)
    }
}
