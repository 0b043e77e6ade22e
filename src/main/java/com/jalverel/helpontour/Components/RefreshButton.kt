/*
 * Toolbar button showing the ic_redo icon at 18 by 18dp with default tinting.
 */
package com.jalverel.helpontour.Components

import android.content.Context

class RefreshButton(context: Context) : ToolbarIconButton(context, "ic_redo", 18, 18)
