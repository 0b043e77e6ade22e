/*
 * Provides colour helpers and applies the artist's primary background colour to an activity's
 * window and status bar.
 */
package com.jalverel.helpontour.Extensions

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import com.jalverel.helpontour.App
import com.jalverel.helpontour.ArtistConfig

fun Activity.applyUIConfig() {
    val color = ArtistConfig.shared.primaryBgColor.hexToColor()
    window.setBackgroundDrawable(ColorDrawable(color))
    window.statusBarColor = color
}

/**
 * Accepts forms such as "#RRGGBB" or "#AARRGGBB"; malformed input throws IllegalArgumentException.
 */
fun String.hexToColor(): Int = Color.parseColor(this)

/**
 * The receiver is a colour resource id, not a colour value.
 */
fun Int.toColor(): Int = ContextCompat.getColor(App.context, this)
