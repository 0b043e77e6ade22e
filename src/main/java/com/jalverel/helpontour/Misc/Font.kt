/*
 * Returns the platform default typeface for regular text.
 */
package com.jalverel.helpontour.Misc

import android.graphics.Typeface

object Font {
    fun regularTF(): Typeface = Typeface.DEFAULT
}
