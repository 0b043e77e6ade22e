/*
 * Checks the camera permission, requests it when needed, and runs a callback once it is granted.
 */
package com.jalverel.helpontour.Misc

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.jalverel.helpontour.MainActivity

class PermissionManager(private val activity: MainActivity) {

    fun isCameraPermissionsGranted() =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun requestCameraPermissions(onGranted: () -> Unit) {
        // The result handler is stored on the activity, replacing any earlier one, and it checks
        // the current grant state rather than the result arrays.
        activity.waitForPermissionsResult = { requestCode ->
            if (requestCode == CAMERA_REQUEST_CODE && isCameraPermissionsGranted()) onGranted()
        }
        // onGranted runs only if the permission is granted by the time the result comes back.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
    }

    companion object {
        private const val CAMERA_REQUEST_CODE = 5001
    }
}
