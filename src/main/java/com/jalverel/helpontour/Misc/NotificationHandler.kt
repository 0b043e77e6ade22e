/*
 * Opens the link carried by a notification bundle, either inside the app through navigation or in
 * a browser.
 */
package com.jalverel.helpontour.Misc

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavController
import com.jalverel.helpontour.MainActivity

class NotificationHandler(private val activity: MainActivity, private val navController: NavController) {

    fun handleNotificationWithBundle(bundle: Bundle) {
        // A bundle without a "link" entry is ignored.
        val link = bundle.getString("link") ?: return
        val uri = Uri.parse(link)
        // Links that the navigation graph knows stay in the app; any other link goes to
        // MainActivity.openBrowser along with the optional title.
        if (navController.graph.hasDeepLink(uri)) navController.navigate(uri)
        else activity.openBrowser(link, bundle.getString("title"))
    }

    fun askUserAndHandleNotificationWithBundle(bundle: Bundle) {
        // On this path the link is followed only if the user taps Open.
        AlertDialog.Builder(activity)
            .setTitle(bundle.getString("title"))
            .setMessage(bundle.getString("body"))
            .setPositiveButton("Open") { _, _ -> handleNotificationWithBundle(bundle) }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
