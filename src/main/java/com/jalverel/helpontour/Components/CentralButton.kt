/*
 * Builds the round scan button, centred in its parent, that opens the scanner through
 * MainActivity.
 */
package com.jalverel.helpontour.Components

import android.widget.RelativeLayout
import com.jalverel.helpontour.MainActivity
import com.jalverel.helpontour.R
import com.jalverel.helpontour.UIConfigComponents.StateListColor
import com.jalverel.helpontour.main_activity.showScanner
import com.jalverel.helpontour.Misc.DrawableBuilder
import com.jalverel.helpontour.toDipFloat
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.dip

class CentralButton(activity: MainActivity) : ToolbarIconButton(activity, "ic_scan", 24, 24, StateListColor("#FFFFFF", "#99FFFFFF")) {
    init {
        // A 56dp square with a 28dp corner radius, half its side, makes the red background draw as
        // a circle.
        layoutParams = RelativeLayout.LayoutParams(dip(56), dip(56)).apply { centerInParent() }
        background = DrawableBuilder.colorDrawable(R.color.red, 28.toDipFloat())
        setOnClickListener { activity.showScanner() }
    }
}
