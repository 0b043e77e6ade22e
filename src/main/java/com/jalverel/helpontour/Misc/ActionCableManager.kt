/*
 * Keeps one Action Cable websocket open for the signed-in user. On open it subscribes to the
 * notifications channel, and each channel message reloads the notifications.
 */
package com.jalverel.helpontour.Misc

import android.os.Handler
import android.os.Looper
import com.jalverel.helpontour.API.Api
import com.jalverel.helpontour.App
import com.jalverel.helpontour.AppConfig
import com.jalverel.helpontour.Modules.notifications.NotificationsManager
import kotlinx.serialization.json.jsonObject
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class ActionCableManager(private val notificationsManager: NotificationsManager) {
    private var socket: WebSocket? = null

    fun connect() {
        // With no token it returns at once, and any socket that is already open stays open.
        val token = App.credentialsStore.token ?: return
        // Closing the old socket first keeps at most one socket alive for each manager.
        disconnect()
        val request = Request.Builder().url("${AppConfig.shared.cableUrl}?token=$token").build()
        socket = Api.client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The identifier is itself a JSON string nested inside the outer JSON, so its
                // quotes are escaped.
                webSocket.send("""{"command":"subscribe","identifier":"{\"channel\":\"NotificationsChannel\"}"}""")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = Api.json.parseToJsonElement(text).jsonObject
                // Only frames holding both keys cause a reload; frames missing either key are
                // ignored.
                if ("identifier" in frame && "message" in frame) {
                    // Listener callbacks arrive on an OkHttp thread, so the reload is posted to
                    // the main thread.
                    Handler(Looper.getMainLooper()).post { notificationsManager.reload() }
                }
            }
        })
    }

    fun disconnect() {
        // 1000 is the websocket normal-closure code.
        socket?.close(1000, null)
        socket = null
    }
}
