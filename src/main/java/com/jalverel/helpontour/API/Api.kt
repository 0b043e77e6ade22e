/*
 * Sends HTTP requests to the configured API base URL and delivers each outcome on the main thread.
 * request builds the call from AppConfig.shared.apiUrl plus a relative path, adds a bearer header
 * when a token is stored, and enqueues the call on the shared OkHttpClient. call adds JSON
 * decoding on top of request. A response that is not a success becomes a failure carrying the
 * status code and the body text.
 */
package com.jalverel.helpontour.API

import android.os.Handler
import android.os.Looper
import com.jalverel.helpontour.App
import com.jalverel.helpontour.AppConfig
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/** Calls the REST API with the user's token; callbacks run on the main thread. */
object Api {
    /**
     * ignoreUnknownKeys lets server payloads carry extra fields without breaking decoding;
     * loadAsset and ActionCableManager reuse this same instance.
     */
    val json = Json { ignoreUnknownKeys = true }
    val client = OkHttpClient()

    /**
     * path is appended to apiUrl as it is, with no separator added, so the base URL must end where
     * the path can follow it directly.
     */
    fun request(method: String, path: String, body: RequestBody? = null, callback: (Result<String>) -> Unit) {
        val request = Request.Builder().url(AppConfig.shared.apiUrl + path).method(method, body)
        App.credentialsStore.token?.let { request.header("Authorization", "Bearer $it") }
        client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = post { callback(Result.failure(e)) }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp worker thread inside use, so the response is
                // closed before control moves to the main thread.
                val text = response.use { it.body!!.string() }
                post {
                    // For example, a 401 with the body "denied" yields IOException("401 denied").
                    callback(if (response.isSuccessful) Result.success(text) else Result.failure(IOException("${response.code} $text")))
                }
            }
        })
    }

    /**
     * mapCatching turns decoding errors into failures, so they never throw inside the main-thread
     * callback.
     */
    inline fun <reified T> call(method: String, path: String, body: RequestBody? = null, crossinline callback: (Result<T>) -> Unit) =
        request(method, path, body) { result -> callback(result.mapCatching { json.decodeFromString<T>(it) }) }

    /**
     * Every callback passes through here, so UI code inside callbacks can touch views directly.
     */
    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
