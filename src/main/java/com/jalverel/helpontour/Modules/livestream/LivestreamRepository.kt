/*
 * Holds the current livestream and notifies observers on every assignment. The subclass polls the
 * server every 15 seconds on the main thread.
 */
package com.jalverel.helpontour.Modules.livestream

import android.os.Handler
import android.os.Looper
import com.jalverel.helpontour.API.Api
import java.util.Observable
import kotlinx.serialization.Serializable

@Serializable
class Livestream(val status: String) {
    /**
     * Only the exact status "ongoing" counts as ongoing.
     */
    fun isOngoing() = status == "ongoing"
}

open class LivestreamRepository : Observable() {
    object LivestreamUpdated

    var livestream: Livestream? = null
        set(value) {
            field = value
            setChanged()
            notifyObservers(LivestreamUpdated)
        }
}

class CurrentLivestreamRepository : LivestreamRepository() {
    private val handler = Handler(Looper.getMainLooper())
    private val poll = object : Runnable {
        override fun run() {
            // A JSON null reply clears the livestream, and a failure keeps the last value.
            Api.call<Livestream?>("GET", "livestreams/current") { result -> result.onSuccess { livestream = it } }
            // Reschedules itself whether or not the request succeeds.
            handler.postDelayed(this, 15_000)
        }
    }

    fun startWaitingForLivestream() {
        // Removing pending runs first keeps two poll loops from running at once.
        stopWaitingForLivestream()
        poll.run()
    }

    fun stopWaitingForLivestream() = handler.removeCallbacks(poll)
}
