// Stand-in for the app's server: its REST API and ActionCable socket over in-memory state, on
// okhttp's MockWebServer. What a request changes, later requests see.
package com.jalverel.helpontour.stubs

import com.jalverel.helpontour.API.Api
import com.jalverel.helpontour.Data.Order
import com.jalverel.helpontour.Data.User
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration
import com.jalverel.helpontour.Modules.livestream.Livestream
import com.jalverel.helpontour.Modules.notifications.Notification
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StubServer : Dispatcher() {
    class Avatar(val data: ByteArray, val type: String?, val width: Int, val height: Int)

    @Volatile var user = User(name = "Fan", email = "fan@example.com")
    @Volatile var notifications = listOf<Notification>()
    @Volatile var livestream: Livestream? = null
    @Volatile var order: Order? = null
    @Volatile var appConfiguration = AppConfiguration()
    @Volatile var avatar: Avatar? = null
    /** While set, every API call fails with 500. */
    @Volatile var failing = false
    /** ActionCable subscriptions: socket to channel identifier. */
    val subscriptions = ConcurrentHashMap<WebSocket, String>()
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val apiUrl = server.url("/api/").toString()
    val cableUrl = server.url("/cable").toString().replaceFirst("http", "ws")

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val route = "${request.method} ${url.encodedPath}"
        requests += route
        if (route == "GET /cable") return MockResponse().withWebSocketUpgrade(cable)
        if (failing) return MockResponse().setResponseCode(500)
        if (route == "GET /api/avatar") return avatar?.let { MockResponse().setHeader("Content-Type", it.type ?: "").setBody(Buffer().write(it.data)) } ?: status(404)
        if (route == "GET /api/app_configuration") return json(appConfiguration)
        if (request.getHeader("Authorization").isNullOrBlank()) return status(401)
        return when (route) {
            "GET /api/me" -> json(user)
            "PATCH /api/me" -> {
                val name = Api.json.parseToJsonElement(request.body.readUtf8()).jsonObject["name"]?.jsonPrimitive?.content
                if (name.isNullOrBlank()) status(422) else json(user.copy(name = name).also { user = it })
            }
            "POST /api/me/avatar" -> {
                avatar = Avatar(request.body.readByteArray(), request.getHeader("Content-Type"),
                    url.queryParameter("width")!!.toInt(), url.queryParameter("height")!!.toInt())
                json(user.copy(avatar = server.url("/api/avatar").toString()).also { user = it })
            }
            "POST /api/me/email_verification" -> status(204)
            "GET /api/notifications" -> json(notifications)
            "GET /api/livestreams/current" -> json(livestream)
            "GET /api/cart" -> json(order)
            else -> status(404)
        }
    }

    /** Sends message to every subscribed socket, as ActionCable broadcasts. */
    fun broadcast(message: String) = subscriptions.forEach { (socket, identifier) ->
        socket.send("""{"identifier":${Api.json.encodeToString(identifier)},"message":${Api.json.encodeToString(message)}}""")
    }

    fun close() = server.shutdown()

    private inline fun <reified T> json(body: T) = MockResponse().setHeader("Content-Type", "application/json").setBody(Api.json.encodeToString(body))

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    private val cable = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            webSocket.send("""{"type":"welcome"}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = Api.json.parseToJsonElement(text).jsonObject
            if (frame["command"]?.jsonPrimitive?.content != "subscribe") return
            val identifier = frame["identifier"]!!.jsonPrimitive.content
            subscriptions[webSocket] = identifier
            webSocket.send("""{"identifier":${Api.json.encodeToString(identifier)},"type":"confirm_subscription"}""")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            subscriptions.remove(webSocket)
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            subscriptions.remove(webSocket)
        }
    }
}
