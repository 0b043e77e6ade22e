/*
 * Declares the base toolbar button layout and a close button built with an 18 by 18 close icon.
 */
package com.jalverel.helpontour.Components

import android.content.Context
import org.jetbrains.anko._RelativeLayout

open class ToolbarButton(context: Context) : _RelativeLayout(context)

class CloseButton(context: Context) : ToolbarIconButton(context, "ic_close", 18, 18)
