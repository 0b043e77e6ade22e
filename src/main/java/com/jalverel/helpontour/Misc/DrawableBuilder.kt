/*
 * Creates drawables from colour resources and from drawable resources looked up by name, including
 * tinted icons that change colour while pressed.
 */
package com.jalverel.helpontour.Misc

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import androidx.core.content.ContextCompat
import com.jalverel.helpontour.App
import com.jalverel.helpontour.Extensions.hexToColor
import com.jalverel.helpontour.Extensions.toColor
import com.jalverel.helpontour.UIConfigComponents.StateListColor

object DrawableBuilder {
    /**
     * colorRes is a colour resource id, which toColor resolves to a colour value.
     */
    fun colorDrawable(colorRes: Int, radius: Float): Drawable = GradientDrawable().apply {
        setColor(colorRes.toColor())
        cornerRadius = radius
    }

    /**
     * StateListDrawable uses the first state that matches, so the empty catch-all set must be
     * added last, and pressed wins over selected.
     */
    fun stateListDrawable(normal: () -> Drawable, selected: (() -> Drawable)?, pressed: (() -> Drawable)?) = StateListDrawable().apply {
        pressed?.let { addState(intArrayOf(android.R.attr.state_pressed), it()) }
        selected?.let { addState(intArrayOf(android.R.attr.state_selected), it()) }
        addState(intArrayOf(), normal())
    }

    /**
     * Looks the drawable up by resource name and returns null for unknown names. mutate keeps the
     * tint from affecting other users of the same drawable.
     */
    fun getImage(name: String, color: Int): Drawable? {
        val context = App.context
        val id = context.resources.getIdentifier(name, "drawable", context.packageName)
        if (id == 0) return null
        return ContextCompat.getDrawable(context, id)?.mutate()?.apply { setTint(color) }
    }

    fun getImage(name: String, color: StateListColor): Drawable? {
        val normal = getImage(name, color.normal.hexToColor()) ?: return null
        // The normal and pressed copies come from the same resource but carry different tints.
        return stateListDrawable({ normal }, null, { getImage(name, color.pressed.hexToColor())!! })
    }
}
