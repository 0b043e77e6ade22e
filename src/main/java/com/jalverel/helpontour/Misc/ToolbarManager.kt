/*
 * Controls a HelpOnTourToolbar's title, subtitle and side icons. setupWithNavController resets the
 * toolbar on every destination change and shows the up arrow everywhere except top-level
 * destinations, which include the configured tabs. modalToolbar builds a separate toolbar with a
 * close button for modal screens.
 */
package com.jalverel.helpontour.Misc

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import com.jalverel.helpontour.Components.CloseButton
import com.jalverel.helpontour.Components.ToolbarButton
import com.jalverel.helpontour.Extensions.hexToColor
import com.jalverel.helpontour.Extensions.toColor
import com.jalverel.helpontour.R
import com.jalverel.helpontour.UIConfigComponents.LabelParams
import com.jalverel.helpontour.UIConfigComponents.UIConfig

class ToolbarManager(private val activity: AppCompatActivity, private val toolbar: HelpOnTourToolbar) {

    fun setTitle(title: String, subtitle: String? = null, labelParams: LabelParams? = null) {
        // Falls back to the white colour resource when no label colour is given.
        val color = labelParams?.color?.hexToColor() ?: R.color.white.toColor()
        toolbar.titleView.apply { text = title; setTextColor(color) }
        toolbar.subtitleView.apply {
            text = subtitle
            setTextColor(color)
            // A null subtitle hides its view, so the title is centred on its own.
            visibility = if (subtitle == null) View.GONE else View.VISIBLE
        }
    }

    fun setLeftIcon(icon: ToolbarButton?, onClick: (() -> Unit)? = null) = setIcon(toolbar.leftContainer, icon, onClick)

    fun setRightIcon(icon: ToolbarButton?, onClick: (() -> Unit)? = null) = setIcon(toolbar.rightContainer, icon, onClick)

    /**
     * The slot is cleared first, so each side holds at most one icon, and passing null just
     * empties it.
     */
    private fun setIcon(container: ViewGroup, icon: ToolbarButton?, onClick: (() -> Unit)?) {
        container.removeAllViews()
        icon ?: return
        container.addView(icon)
        // onClick may be null, which leaves a button that does nothing.
        icon.setOnClickListener { onClick?.invoke() }
    }

    /**
     * Runs on every destination change, so screens must set their own title and icons after
     * navigating.
     */
    fun resetToolbarState() {
        setTitle("")
        setLeftIcon(null)
        setRightIcon(null)
    }

    fun setupWithNavController(navController: NavController, topLevelDestinationIds: Set<Int>) {
        activity.supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationOnClickListener { navController.navigateUp() }
        // Tab destinations are added here, so switching between tabs never shows an up arrow.
        val topLevelIds = topLevelDestinationIds + UIConfig.shared.tabs.map { it.destinationId }
        navController.addOnDestinationChangedListener { _, destination, _ ->
            resetToolbarState()
            // Uses the destination's label, or an empty title when it has none.
            setTitle(destination.label?.toString() ?: "")
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(destination.id !in topLevelIds)
        }
    }

    companion object {
        fun modalToolbar(activity: AppCompatActivity, title: String, onClose: () -> Unit) = HelpOnTourToolbar(activity).also {
            ToolbarManager(activity, it).apply { setTitle(title); setLeftIcon(CloseButton(activity), onClose) }
        }
    }
}
