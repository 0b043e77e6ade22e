/*
 * Holds the fetched notifications and records which ones have been read in SharedPreferences.
 * NotificationsManager.reload fetches the list and replaces it. Observers receive separate events
 * for a new list and for a change in read state.
 */
package com.jalverel.helpontour.Modules.notifications

import android.content.Context
import com.jalverel.helpontour.API.Api
import java.util.Observable
import kotlinx.serialization.Serializable

@Serializable
class Notification(val id: Int, val title: String, val body: String = "")

class NotificationsRepository(context: Context) : Observable() {
    object DidUpdateNotification
    object DidUpdateReadNotificationIds

    private val preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE)

    var notifications: List<Notification> = emptyList()
        set(value) {
            field = value
            notify(DidUpdateNotification)
        }

    /**
     * Ids are stored as strings because SharedPreferences stores string sets, not integer sets.
     */
    private var readNotificationIds: Set<String>
        get() = preferences.getStringSet("read_ids", emptySet())!!
        set(value) {
            // Each write stores a new set and then notifies observers of the read-state change.
            preferences.edit().putStringSet("read_ids", value).apply()
            notify(DidUpdateReadNotificationIds)
        }

    val hasUnreadNotifications: Boolean
        get() = notifications.any { it.id.toString() !in readNotificationIds }

    fun markAllAsRead() {
        // Read ids only accumulate, so ids of notifications that have since been removed stay
        // stored.
        readNotificationIds = readNotificationIds + notifications.map { it.id.toString() }
    }

    private fun notify(notification: Any) {
        setChanged()
        notifyObservers(notification)
    }
}

class NotificationsManager(context: Context) {
    val notificationsRepository = NotificationsRepository(context)

    fun reload() {
        // A failure leaves the previous list in place.
        Api.call<List<Notification>>("GET", "notifications") { result ->
            result.onSuccess { notificationsRepository.notifications = it }
        }
    }
}
