/*
 * Keeps the user's cart order and reloads it from the server whenever the current user is set.
 */
package com.jalverel.helpontour.Data

import com.jalverel.helpontour.API.Api
import java.util.Observable
import java.util.Observer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Order(@SerialName("line_items") val lineItems: List<LineItem>? = null) {
    @Serializable
    class LineItem(val id: Int)
}

/**
 * Observes UserRepository; every DidSetNotification triggers a reload, including one for the same
 * user or for null.
 */
class CartRepository(userRepository: UserRepository) : Observable(), Observer {
    object DidUpdateNotification

    /**
     * Every assignment notifies observers, even when the new value equals the old one.
     */
    var order: Order? = null
        private set(value) {
            field = value
            setChanged()
            notifyObservers(DidUpdateNotification)
        }

    init {
        userRepository.addObserver(this)
    }

    fun load() {
        // A JSON null reply clears the order, and a failure keeps the previous order.
        Api.call<Order?>("GET", "cart") { result -> result.onSuccess { order = it } }
    }

    override fun update(observable: Observable?, arg: Any?) {
        if (arg == UserRepository.DidSetNotification) load()
    }
}
