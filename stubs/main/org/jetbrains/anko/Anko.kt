// Stand-in for the Anko library (not served): only the members this project calls.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.jetbrains.anko.internals.AnkoInternals

const val wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT
const val matchParent = ViewGroup.LayoutParams.MATCH_PARENT

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun View.dip(value: Int): Int = context.dip(value)

fun RelativeLayout.LayoutParams.centerInParent() = addRule(RelativeLayout.CENTER_IN_PARENT)

var TextView.textColorResource: Int
    get() = throw UnsupportedOperationException()
    set(value) = setTextColor(ContextCompat.getColor(context, value))

inline fun <T : View> ViewManager.ankoView(factory: (Context) -> T, init: T.() -> Unit): T =
    factory(AnkoInternals.getContext(this)).apply(init).also { AnkoInternals.addView(this, it) }

inline fun ViewManager.linearLayout(init: LinearLayout.() -> Unit) = ankoView(::LinearLayout, init)
inline fun ViewManager.imageView(init: ImageView.() -> Unit) = ankoView(::ImageView, init)
inline fun ViewManager.textView(init: TextView.() -> Unit) = ankoView(::TextView, init)
inline fun ViewManager.button(init: Button.() -> Unit) = ankoView(::Button, init)
inline fun ViewManager.editText(init: EditText.() -> Unit) = ankoView(::EditText, init)

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    fun <T : View> T.lparams(init: RelativeLayout.LayoutParams.() -> Unit): T =
        apply { layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply(init) }
}

interface AnkoComponent<in T> {
    fun createView(ui: AnkoContext<T>): View
}

class AnkoContext<out T>(val ctx: Context, val owner: T) : ViewManager {
    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {}
    override fun updateViewLayout(view: View?, params: ViewGroup.LayoutParams?) {}
    override fun removeView(view: View?) {}

    companion object {
        fun <T> create(ctx: Context, owner: T, setContentView: Boolean = false) = AnkoContext(ctx, owner)
    }
}
