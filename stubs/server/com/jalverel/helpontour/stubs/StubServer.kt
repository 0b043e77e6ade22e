// Stand-in for the app's server: REST API and ActionCable socket over in-memory state, on MockWebServer.
package com.jalverel.helpontour.stubs

import com.jalverel.helpontour.API.Api
import com.jalverel.helpontour.Data.Order
import com.jalverel.helpontour.Data.User
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration
import com.jalverel.helpontour.Modules.livestream.Livestream
import com.jalverel.helpontour.Modules.notifications.Notification
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubServer : Dispatcher() {
    @Volatile var user = User(name = "Fan", email = "fan@example.com")
    @Volatile var notifications = listOf<Notification>()
    @Volatile var livestream: Livestream? = null
    @Volatile var order: Order? = null
    @Volatile var appConfiguration = AppConfiguration()
    @Volatile var avatar: RecordedRequest? = null
    val subscriptions: MutableSet<WebSocket> = ConcurrentHashMap.newKeySet()

    private val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val apiUrl = server.url("/api/").toString()
    val cableUrl = server.url("/cable").toString().replaceFirst("http", "ws")

    override fun dispatch(request: RecordedRequest): MockResponse {
        val route = "${request.method} ${request.requestUrl!!.encodedPath.removePrefix("/api/")}"
        if (route == "GET /cable") return MockResponse().withWebSocketUpgrade(cable)
        if (route == "GET app_configuration") return json(appConfiguration)
        if (request.getHeader("Authorization").isNullOrBlank()) return status(401)
        return when (route) {
            "GET me" -> json(user)
            "PATCH me" -> {
                val name = Api.json.parseToJsonElement(request.body.readUtf8()).jsonObject["name"]?.jsonPrimitive?.content
                if (name.isNullOrBlank()) status(422) else json(user.copy(name = name).also { user = it })
            }
            "POST me/avatar" -> {
                avatar = request
                json(user.copy(avatar = "${apiUrl}avatar").also { user = it })
            }
            "POST me/email_verification" -> status(204)
            "GET notifications" -> json(notifications)
            "GET livestreams/current" -> json(livestream)
            "GET cart" -> json(order)
            else -> status(404)
        }
    }

    fun broadcast(message: String) = subscriptions.forEach {
        it.send("""{"identifier":"{\"channel\":\"NotificationsChannel\"}","message":${Api.json.encodeToString(message)}}""")
    }

    val requestCount get() = server.requestCount

    fun close() = server.shutdown()

    private inline fun <reified T> json(body: T) = MockResponse().setBody(Api.json.encodeToString(body))

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    private val cable = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Only subscribe commands are recognised, and the socket is added without any reply.
            // An Action Cable server also sends a welcome message on connect and answers a
            // subscribe with confirm_subscription.
            if (Api.json.parseToJsonElement(text).jsonObject["command"]?.jsonPrimitive?.content == "subscribe") subscriptions += webSocket
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            subscriptions.remove(webSocket)
            webSocket.close(code, null)
        }
    }
}
