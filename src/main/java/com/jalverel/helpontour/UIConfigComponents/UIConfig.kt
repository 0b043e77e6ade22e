/*
 * Models the UI layout, read once and lazily from the ui_config.json asset: the list of tabs and
 * the settings for the updates screen.
 */
package com.jalverel.helpontour.UIConfigComponents

import com.jalverel.helpontour.App
import com.jalverel.helpontour.loadAsset
import kotlinx.serialization.Serializable

@Serializable
class UIConfig(val tabs: List<Tab>, val updates: Updates) {
    @Serializable
    class Tab(val title: String, val destination: String, val url: String = "") {
        /**
         * Resolves the destination name to a resource id on every read. getIdentifier returns 0
         * when no id has that name.
         */
        val destinationId: Int
            get() = App.context.resources.getIdentifier(destination, "id", App.context.packageName)
    }

    companion object {
        val shared: UIConfig by lazy { loadAsset("ui_config.json") }
    }
}

class StateListColor(val normal: String, val pressed: String)

class LabelParams(val color: String)
