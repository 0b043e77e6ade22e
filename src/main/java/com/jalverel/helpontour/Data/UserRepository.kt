/*
 * Stores the signed-in user and broadcasts changes as java.util.Observable notifications.
 */
package com.jalverel.helpontour.Data

import java.util.Observable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default value, so partial payloads still decode.
 */
@Serializable
data class User(
    val name: String = "",
    val email: String = "",
    val avatar: String? = null,
    val subscriber: Boolean = false,
    @SerialName("email_verified") val isEmailVerified: Boolean = false
)

class UserRepository : Observable() {
    object DidSetNotification
    object DidUpdateNotification
    object WillClearNotification

    var user: User? = null
        set(value) {
            // Data-class equality compares all fields, so setting an identical User sends only
            // DidSetNotification.
            val changed = field != value
            field = value
            notify(DidSetNotification)
            if (changed) notify(DidUpdateNotification)
        }

    fun clear() {
        // Sent before the user becomes null, so observers can still read the outgoing user.
        notify(WillClearNotification)
        user = null
    }

    private fun notify(notification: Any) {
        // setChanged is required before each notifyObservers call, or Observable sends nothing.
        setChanged()
        notifyObservers(notification)
    }
}
