/*
 * Builds the toolbar's profile button by adding a centred vertical column on top of the icon its
 * base class already places. The column holds an optional configured icon and an optional text
 * label. Both come from the nullable config, so a null config leaves the column with an empty
 * image view and no label.
 */
package com.jalverel.helpontour.Components

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.jalverel.helpontour.Extensions.toColor
import com.jalverel.helpontour.Misc.DrawableBuilder
import com.jalverel.helpontour.Misc.Font
import com.jalverel.helpontour.R
import com.jalverel.helpontour.UIConfigComponents.Updates

import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class ProfileButton(context: Context, private val config: Updates.ProfileButton?): ToolbarIconButton(context, "profile_icon", 18, 20) {

    init {
        contentDescription = "Profile button"

        // Width wraps so a label can widen the button, while minimumWidth keeps it at least 40dp,
        // matching the base class's square size.
        layoutParams = RelativeLayout.LayoutParams(wrapContent, dip(40))
        minimumWidth = dip(40)

        linearLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            orientation = LinearLayout.VERTICAL

            val iconUrl = config?.icon
            // The two lambdas tint the same image white and white0_6. The !! throws if getImage
            // returns null when the builder calls them. A null icon leaves the image view blank.
            val iconDrawable = iconUrl?.let { url ->
                DrawableBuilder.stateListDrawable(
                    { DrawableBuilder.getImage(url, R.color.white.toColor())!! },
                    null,
                    { DrawableBuilder.getImage(url, R.color.white0_6.toColor())!! }
                )
            }

            imageView {
                setImageDrawable(iconDrawable)
                layoutParams = LinearLayout.LayoutParams(dip(18), dip(20)).apply { bottomMargin = dip(2) }
            }

            val label = config?.label
            // A null, empty or whitespace-only label adds no text view, so only the icon shows.
            if (!label.isNullOrBlank()) textView {
                text = label
                typeface = Font.regularTF()
                textSize = 14f
                setLineSpacing(4f, 1f)
                textColorResource = R.color.white
                layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
            }
        }.lparams { centerInParent() }
    }
}
