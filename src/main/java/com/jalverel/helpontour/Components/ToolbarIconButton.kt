/*
 * Base for toolbar buttons that show one named icon, sized in dp and centred in a 40dp square.
 * Subclasses pass the icon name and size, and may override the layout params afterwards. The
 * created image view stays reachable through imageView.
 */
package com.jalverel.helpontour.Components

import android.content.Context
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.graphics.ColorUtils

import com.jalverel.helpontour.ArtistConfig
import com.jalverel.helpontour.Extensions.hexToColor
import com.jalverel.helpontour.Misc.DrawableBuilder
import com.jalverel.helpontour.UIConfigComponents.StateListColor

import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView

abstract class ToolbarIconButton : ToolbarButton {

    val imageView: ImageView

    constructor(context: Context, iconName: String, iconWidthInDP: Int, iconHeightInDP: Int, iconColor: StateListColor? = null): super(context) {
        layoutParams = RelativeLayout.LayoutParams(dip(40), dip(40))

        val accentColor = ArtistConfig.shared.iconColor.hexToColor()
        // An explicit StateListColor goes straight to getImage, whose result may be null, leaving
        // the icon blank. Otherwise a state-list drawable pairs the accent colour with the same
        // colour at alpha 153, that is 153/255 = 60% opacity. The !! throws if either lookup
        // returns null.
        val iconDrawable = if (iconColor != null) {
            DrawableBuilder.getImage(iconName, iconColor)
        } else DrawableBuilder.stateListDrawable(
            { DrawableBuilder.getImage(iconName, accentColor)!! },
            null,
            { DrawableBuilder.getImage(iconName, ColorUtils.setAlphaComponent(accentColor, 153))!! }
        )

        imageView = imageView {
            setImageDrawable(iconDrawable)
            layoutParams = RelativeLayout.LayoutParams(dip(iconWidthInDP), dip(iconHeightInDP)).apply {
                centerInParent()
            }
        }
    }
}
