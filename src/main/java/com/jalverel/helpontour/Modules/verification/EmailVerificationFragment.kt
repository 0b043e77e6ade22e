/*
 * Builds an email verification screen in code: a modal toolbar, the user's email, a status line
 * and two buttons. Send again posts an empty body to me/email_verification and shows the outcome
 * in the status line. Continue refreshes the current user and calls onFinish only when the
 * refreshed user is verified. Closing and finishing are left to the onClose and onFinish
 * callbacks, which the host sets after construction.
 */
package com.jalverel.helpontour.Modules.verification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.jalverel.helpontour.API.Api
import com.jalverel.helpontour.App
import com.jalverel.helpontour.Misc.ToolbarManager
import okhttp3.RequestBody.Companion.toRequestBody
import org.jetbrains.anko.button
import org.jetbrains.anko.textView

class EmailVerificationFragment(val fullscreen: Boolean, val showBottomNavigation: Boolean) : Fragment() {
    var onClose: (() -> Unit)? = null
    var onFinish: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity() as AppCompatActivity
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(ToolbarManager.modalToolbar(activity, "Verify your email") { onClose?.invoke() })
            textView { text = "Open the link sent to ${App.userRepository.user?.email}." }
            // Both buttons write their results into this one line, so only the latest outcome is
            // visible.
            val status = textView {}
            button {
                text = "Send again"
                setOnClickListener {
                    Api.request("POST", "me/email_verification", ByteArray(0).toRequestBody()) {
                        status.text = if (it.isSuccess) "Sent." else "Could not send."
                    }
                }
            }
            button {
                text = "Continue"
                setOnClickListener {
                    App.updateCurrentUserService.update {
                        // The check runs inside the update callback, so it uses the refreshed user
                        // and not the one held before the tap.
                        if (App.userRepository.user?.isEmailVerified == true) onFinish?.invoke()
                        else status.text = "Your email is not verified yet."
                    }
                }
            }
        }
    }
}
