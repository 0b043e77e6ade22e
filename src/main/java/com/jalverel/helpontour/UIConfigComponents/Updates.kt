/*
 * Holds UI settings decoded with kotlinx.serialization: a title and comments-button flag are
 * required, while profile and menu buttons may be omitted and become null.
 */
package com.jalverel.helpontour.UIConfigComponents

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Updates (
    val title: String,
    @SerialName("view-comments-button-visible")
    val viewCommentsButtonVisible: Boolean,

    @SerialName("profile-button")
    val profileButton: ProfileButton? = null,
    @SerialName("menu-button")
    val menuButton: MenuButton? = null
) {
    /**
     * The label is nullable but has no default, so decoding still expects its key unless the
     * format is configured otherwise.
     */
    @Serializable
    class ProfileButton(
        val label: String?,
        val icon: String
    )

    @Serializable
    class MenuButton(
        val icon: String
    )
}
