/*
 * Holds server-driven app settings, including extra menu links, in a mutable shared instance.
 */
package com.jalverel.helpontour.Models.app_confguration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class AppConfiguration(
    @SerialName("require_email_verification_before_subscribing")
    val requireEmailVerificationBeforeSubscribing: Boolean? = null,
    val links: List<Link> = emptyList()
) {
    @Serializable
    class Link(val title: String, val url: String, @SerialName("in_app") val inApp: Boolean = false)

    companion object {
        /**
         * Starts with default values and no links; the menu reads whatever instance is stored here
         * when it is built.
         */
        var shared = AppConfiguration()
    }
}
