/*
 * A toolbar in the artist's background colour with three slots: a left container, a centred stack
 * for title and subtitle, and a right container. ToolbarManager fills these slots.
 */
package com.jalverel.helpontour.Misc

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.jalverel.helpontour.ArtistConfig
import com.jalverel.helpontour.Extensions.hexToColor

class HelpOnTourToolbar(context: Context) : Toolbar(context) {
    val leftContainer = LinearLayout(context)
    val rightContainer = LinearLayout(context)
    val titleView = TextView(context)
    val subtitleView = TextView(context)

    init {
        setBackgroundColor(ArtistConfig.shared.primaryBgColor.hexToColor())
        // Toolbar.LayoutParams with a gravity pins each child to the start, the centre or the end.
        addView(leftContainer, LayoutParams(Gravity.START))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(titleView)
            addView(subtitleView)
        }, LayoutParams(Gravity.CENTER))
        addView(rightContainer, LayoutParams(Gravity.END))
    }
}
