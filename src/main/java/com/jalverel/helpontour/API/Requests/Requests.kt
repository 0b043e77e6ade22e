/*
 * Builds the two profile-editing requests, and each decodes the server's reply into a User. The
 * name update sends a JSON PATCH, while the avatar upload posts raw image bytes with the image's
 * pixel size in the query string.
 */
package com.jalverel.helpontour.API.Requests

import android.graphics.Bitmap
import com.jalverel.helpontour.API.Api
import com.jalverel.helpontour.Data.User
import com.jalverel.helpontour.Misc.ImagePicker
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class UpdateUserRequest {
    fun send(name: String, callback: (Result<User>) -> Unit) {
        // Produces the JSON text {"name": name} with a JSON content type.
        val body = buildJsonObject { put("name", name) }.toString().toRequestBody("application/json".toMediaType())
        Api.call("PATCH", "me", body, callback)
    }
}

class UpdateUserAvatarRequest {
    fun send(image: ImagePicker.PickerResult, callback: (Result<User>) -> Unit) {
        // GIF bytes are sent unchanged, and bitmaps are re-encoded as JPEG at quality 90. Any
        // other picker result returns without ever calling callback.
        val (data, type, size) = when (image) {
            is ImagePicker.GifImage -> Triple(image.data, "image/gif", image.width to image.height)
            is ImagePicker.BitmapImage -> Triple(
                ByteArrayOutputStream().also { image.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray(),
                "image/jpeg",
                image.bitmap.width to image.bitmap.height
            )
            else -> return
        }
        // A 640×480 bitmap, for example, posts to "me/avatar?width=640&height=480".
        Api.call("POST", "me/avatar?width=${size.first}&height=${size.second}", data.toRequestBody(type.toMediaType()), callback)
    }
}
