// Stand-in for the Anko library (not served): only the members this project calls.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

const val wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT
const val matchParent = ViewGroup.LayoutParams.MATCH_PARENT

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun View.dip(value: Int): Int = context.dip(value)

fun RelativeLayout.LayoutParams.centerInParent() = addRule(RelativeLayout.CENTER_IN_PARENT)

var TextView.textColorResource: Int
    get() = throw UnsupportedOperationException()
    set(value) = setTextColor(ContextCompat.getColor(context, value))

inline fun <T : View> ViewGroup.ankoView(factory: (Context) -> T, init: T.() -> Unit): T =
    factory(context).apply(init).also { addView(it) }

inline fun ViewGroup.linearLayout(init: LinearLayout.() -> Unit) = ankoView(::LinearLayout, init)
inline fun ViewGroup.imageView(init: ImageView.() -> Unit) = ankoView(::ImageView, init)
inline fun ViewGroup.textView(init: TextView.() -> Unit) = ankoView(::TextView, init)
inline fun ViewGroup.button(init: Button.() -> Unit) = ankoView(::Button, init)
inline fun ViewGroup.editText(init: EditText.() -> Unit) = ankoView(::EditText, init)

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    // Width and height are fixed to wrap_content in this stub, unlike Anko, whose lparams also
    // takes width and height arguments that default to it.
    fun <T : View> T.lparams(init: RelativeLayout.LayoutParams.() -> Unit): T =
        apply { layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply(init) }
}
