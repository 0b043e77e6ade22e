package com.jalverel.helpontour.Components

import android.content.Context

class CloseButton(context: Context) : ToolbarIconButton(context, "ic_close", 18, 18)
