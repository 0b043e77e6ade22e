package com.jalverel.helpontour.Misc

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.jalverel.helpontour.ArtistConfig
import com.jalverel.helpontour.Extensions.hexToColor
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView

/**
 * A toolbar with a centred title and subtitle, and a place on each side for a ToolbarButton.
 */
class HelpOnTourToolbar(context: Context) : Toolbar(context) {
    val leftContainer = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    val rightContainer = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    lateinit var titleView: TextView; private set
    lateinit var subtitleView: TextView; private set

    init {
        setContentInsetsAbsolute(0, 0)
        setBackgroundColor(ArtistConfig.shared.primaryBgColor.hexToColor())
        addView(object : _RelativeLayout(context) {
            init {
                addView(leftContainer.lparams(height = matchParent) { addRule(ALIGN_PARENT_START) })
                linearLayout {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    titleView = textView { textSize = 17f; typeface = Font.regularTF() }
                    subtitleView = textView { textSize = 12f; typeface = Font.regularTF() }
                }.lparams { centerInParent() }
                addView(rightContainer.lparams(height = matchParent) { addRule(ALIGN_PARENT_END) })
            }
        }, LayoutParams(matchParent, dip(56)))
    }
}
