/*
 * Lets the user take a photo or choose a gallery image and turns the activity result into a bitmap
 * or raw GIF bytes. The camera path writes into one shared cache file exposed through a
 * FileProvider URI. The host must forward onActivityResult to getImageFromActivityResult, which
 * decodes the image, fixes camera rotation and deletes that file.
 */
package com.jalverel.helpontour.Misc

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment

import com.jalverel.helpontour.App
import com.jalverel.helpontour.MainActivity
import com.jalverel.helpontour.R
import com.bumptech.glide.load.resource.bitmap.TransformationUtils

import java.io.File

class ImagePicker(private val activity: MainActivity) {

    interface PickerResult
    class BitmapImage(val bitmap: Bitmap) : PickerResult
    class GifImage(val data: ByteArray, val width: Int, val height: Int) : PickerResult

    private val file = File(App.context.cacheDir, PICTURE_FILE)
    /**
     * The authority must match a FileProvider declared in the manifest, or getUriForFile throws
     * when the picker is constructed.
     */
    private val uri: Uri = FileProvider.getUriForFile(activity, "com.jalverel.sample_artist.provider", file)
    private val permissionsManager = PermissionManager(activity)

    fun showPickerDialog(fragment: Fragment, title: String?) {
        showPickerDialogOnFragmentOrActivity(fragment, title)
    }

    fun showPickerDialog(activity: Activity, title: String?) {
        showPickerDialogOnFragmentOrActivity(activity, title)
    }

    fun getImageFromActivityResult(requestCode: Int, resultCode: Int, data: Intent?): PickerResult? {
        // A cancelled or failed pick gives null for either request code.
        if (resultCode != Activity.RESULT_OK) return null

        return when (requestCode) {
            in setOf(CAMERA_REQUEST_CODE, GALLERY_REQUEST_CODE) -> {
                // The camera writes to this.uri through EXTRA_OUTPUT, so its result intent is not
                // read. A gallery result with no data yields null.
                val uri: Uri? = if (requestCode == CAMERA_REQUEST_CODE) this.uri else data?.data

                uri?.let { fileUri ->
                    getNormalizedBitmap(fileUri).also {
                        // Runs only after a decode returns, on both paths.
                        if (file.exists()) file.delete()
                    }
                }
            }
            else -> null
        }
    }

    private fun showPickerDialogOnFragmentOrActivity(fragmentOrActivity: Any, title: String?) {
        val options = arrayOf(
            activity.getString(R.string.profile_select_avatar_camera),
            activity.getString(R.string.profile_select_avatar_gallery))

        // Always built on the constructor's MainActivity, even when another Activity or a Fragment
        // receives the result.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(options) { dialog, option ->
                when (option) {
                    // Option indexes follow the options array. Without permission, the capture
                    // starts only from the request callback.
                    0 -> {
                        if (permissionsManager.isCameraPermissionsGranted()) {
                            takePictureFromCamera(fragmentOrActivity)
                        } else {
                            permissionsManager.requestCameraPermissions { takePictureFromCamera(fragmentOrActivity) }
                        }
                    }
                    1 -> takePictureFromLibrary(fragmentOrActivity)
                }
                dialog.dismiss()
            }
            .setNegativeButton(R.string.profile_select_avatar_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .create().show()
    }

    private fun takePictureFromLibrary(fragmentOrActivity: Any) {
        // A target that is neither a Fragment nor an Activity starts nothing.
        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).let { intent ->
            when(fragmentOrActivity) {
                is Fragment -> fragmentOrActivity.startActivityForResult(intent, GALLERY_REQUEST_CODE)
                is Activity -> fragmentOrActivity.startActivityForResult(intent, GALLERY_REQUEST_CODE)
            }
        }
    }

    internal fun takePictureFromCamera(fragmentOrActivity: Any) {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
        }.let { intent ->
            when(fragmentOrActivity) {
                is Fragment -> fragmentOrActivity.startActivityForResult(intent, CAMERA_REQUEST_CODE)
                is Activity -> fragmentOrActivity.startActivityForResult(intent, CAMERA_REQUEST_CODE)
            }
        }
    }

    private fun getNormalizedBitmap(uri: Uri): PickerResult? {
        val bitmap = MediaStore.Images.Media.getBitmap(App.context.contentResolver, uri) ?: return null

        // Only the camera file has a path whose EXIF can be read here. Undefined or mirrored
        // orientations return the bitmap unchanged.
        return if (uri == this.uri) {
            val orientation = ExifInterface(file.absolutePath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

            BitmapImage(when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> TransformationUtils.rotateImage(bitmap, 90)
                ExifInterface.ORIENTATION_ROTATE_180 -> TransformationUtils.rotateImage(bitmap, 180)
                ExifInterface.ORIENTATION_ROTATE_270 -> TransformationUtils.rotateImage(bitmap, 270)
                else -> bitmap
            })
        } else {
            // GIFs keep their raw bytes so the animation survives, with the size taken from the
            // decoded bitmap. A null stream makes the whole call return null.
            when (App.context.contentResolver.getType(uri)) {
                "image/gif" -> GifImage(
                    data = App.context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null,
                    width = bitmap.width,
                    height = bitmap.height
                )
                else -> BitmapImage(bitmap)
            }
        }
    }

    companion object {
        private const val PICTURE_FILE = "image.tmp"

        /**
         * These only need to differ from other request codes the receiving screen handles.
         */
        private const val CAMERA_REQUEST_CODE = 5003
        private const val GALLERY_REQUEST_CODE = 5004
    }
}
