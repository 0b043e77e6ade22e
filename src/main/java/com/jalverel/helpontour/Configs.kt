package com.jalverel.helpontour

import com.jalverel.helpontour.API.Api
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

inline fun <reified T> loadAsset(name: String): T =
    Api.json.decodeFromString(App.context.assets.open(name).bufferedReader().use { it.readText() })

@Serializable
class ArtistConfig(
    @SerialName("primary-bg-color") val primaryBgColor: String,
    @SerialName("icon-color") val iconColor: String
) {
    companion object {
        val shared: ArtistConfig by lazy { loadAsset("artist_config.json") }
    }
}

/**
 * The API and cable URLs are settings: they may be pointed at another server before the splash runs.
 */
@Serializable
class AppConfig(
    @SerialName("api-url") var apiUrl: String,
    @SerialName("cable-url") var cableUrl: String,
    @SerialName("join-url") val joinUrl: String
) {
    companion object {
        val shared: AppConfig by lazy { loadAsset("app_config.json") }
    }
}
