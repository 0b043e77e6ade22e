package com.jalverel.helpontour.Modules.livestream

import android.os.Handler
import android.os.Looper
import com.jalverel.helpontour.API.Api
import java.util.Observable
import kotlinx.serialization.Serializable

@Serializable
class Livestream(val id: Int, val status: String) {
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

/**
 * Polls the current livestream while waiting for one.
 */
class CurrentLivestreamRepository : LivestreamRepository() {
    private val handler = Handler(Looper.getMainLooper())
    private val poll = object : Runnable {
        override fun run() {
            Api.call<Livestream?>("GET", "livestreams/current") { result -> result.onSuccess { livestream = it } }
            handler.postDelayed(this, POLL_INTERVAL_MILLIS)
        }
    }

    fun startWaitingForLivestream() {
        stopWaitingForLivestream()
        poll.run()
    }

    fun stopWaitingForLivestream() = handler.removeCallbacks(poll)

    companion object {
        const val POLL_INTERVAL_MILLIS = 15_000L
    }
}
