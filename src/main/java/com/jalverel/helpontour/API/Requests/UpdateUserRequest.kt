package com.jalverel.helpontour.API.Requests

import com.jalverel.helpontour.API.Api
import com.jalverel.helpontour.Data.User
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class UpdateUserRequest {
    fun send(name: String, callback: (Result<User>) -> Unit) {
        val body = buildJsonObject { put("name", name) }.toString().toRequestBody("application/json".toMediaType())
        Api.call("PATCH", "me", body, callback)
    }
}
