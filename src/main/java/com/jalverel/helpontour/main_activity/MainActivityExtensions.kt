/*
 * Extension functions give MainActivity its tab bar, its livestream badge, navigation to the
 * profile and the scanner launch.
 */
package com.jalverel.helpontour.main_activity

import android.content.Intent
import android.view.Menu
import com.jalverel.helpontour.MainActivity
import com.jalverel.helpontour.R
import com.jalverel.helpontour.UIConfigComponents.UIConfig
import com.jalverel.helpontour.stubs.ScannerActivity

fun MainActivity.updateTabbar() {
    // Clearing first means a repeated call rebuilds the items instead of duplicating them. Each
    // tab's order is its index in UIConfig.
    bottomNavigationView.menu.clear()
    UIConfig.shared.tabs.forEachIndexed { index, tab -> bottomNavigationView.menu.add(Menu.NONE, tab.destinationId, index, tab.title) }
    scanButtonContainer.removeAllViews()
    scanButtonContainer.addView(centralButton)
}

fun MainActivity.updateLivestreamTabbarBadge(isVisible: Boolean) {
    if (isVisible) bottomNavigationView.getOrCreateBadge(R.id.livestream_dest)
    else bottomNavigationView.removeBadge(R.id.livestream_dest)
}

fun MainActivity.openPrivateProfile() = navController.navigate(R.id.profile_dest)

fun MainActivity.showScanner() {
    val openScanner = { startActivity(Intent(this, ScannerActivity::class.java)) }
    // The scanner opens at once if camera access is granted. Otherwise the same action goes to the
    // permission request, to run later.
    if (permissionsManager.isCameraPermissionsGranted()) openScanner() else permissionsManager.requestCameraPermissions(openScanner)
}
