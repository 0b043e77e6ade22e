package com.jalverel.helpontour.Modules.verification

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.jalverel.helpontour.API.Api
import com.jalverel.helpontour.App
import com.jalverel.helpontour.Components.CloseButton
import com.jalverel.helpontour.MainActivity
import com.jalverel.helpontour.Misc.HelpOnTourToolbar
import com.jalverel.helpontour.Misc.ToolbarManager
import okhttp3.RequestBody.Companion.toRequestBody
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * Asks the user to verify their email; onFinish runs once the server says it is verified.
 */
class EmailVerificationFragment(private val fullscreen: Boolean, private val showBottomNavigation: Boolean) : Fragment() {
    var onClose: (() -> Unit)? = null
    var onFinish: (() -> Unit)? = null

    private val mainActivity: MainActivity
        get() = requireActivity() as MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val toolbar = HelpOnTourToolbar(context)
        ToolbarManager(mainActivity, toolbar).apply {
            setTitle("Verify your email")
            setLeftIcon(CloseButton(context)) { onClose?.invoke() }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            layoutParams = ViewGroup.LayoutParams(matchParent, if (fullscreen) matchParent else wrapContent)
            addView(toolbar)
            textView {
                text = "Open the link we sent to ${App.userRepository.user?.email ?: "your email"}, then continue."
                setPadding(dip(16), dip(16), dip(16), dip(16))
            }
            val status = textView { setPadding(dip(16), 0, dip(16), 0) }
            button {
                text = "Send again"
                setOnClickListener {
                    Api.request("POST", "me/email_verification", ByteArray(0).toRequestBody()) { result ->
                        status.text = if (result.isSuccess) "We sent you a new link." else "The link could not be sent."
                    }
                }
            }
            button {
                text = "Continue"
                setOnClickListener {
                    App.updateCurrentUserService.update {
                        if (App.userRepository.user?.isEmailVerified == true) onFinish?.invoke()
                        else status.text = "Your email is not verified yet."
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        mainActivity.setBottomNavigationViewVisible(showBottomNavigation)
    }

    override fun onStop() {
        super.onStop()
        mainActivity.setBottomNavigationViewVisible(true)
    }
}
