/*
 * Profile screen with an avatar, a name field and an embedded preferences section. It observes
 * UserRepository from onViewCreated until onDestroyView and refreshes its fields on
 * DidUpdateNotification. Edits go through MainActivity's UserProfileUpdater, whose successful
 * replies set the user and so trigger that refresh. A PreferencesFragment child fills the
 * remaining height.
 */
package com.jalverel.helpontour.Modules.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.jalverel.helpontour.App
import com.jalverel.helpontour.Data.UserRepository
import com.jalverel.helpontour.MainActivity
import com.jalverel.helpontour.Modules.preferences.PreferencesFragment
import java.util.Observable
import java.util.Observer
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent

class ProfileFragment : Fragment(), Observer {
    private lateinit var avatarView: ImageView
    private lateinit var nameField: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The host must be MainActivity, or this cast throws.
        val userProfileUpdater = (requireActivity() as MainActivity).userProfileUpdater
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            avatarView = imageView { layoutParams = LinearLayout.LayoutParams(dip(80), dip(80)) }
            button {
                text = "Change avatar"
                setOnClickListener { userProfileUpdater.changeAvatar() }
            }
            nameField = editText {}
            button {
                text = "Save"
                // The name is sent exactly as typed, even when empty.
                setOnClickListener { userProfileUpdater.updateName(nameField.text.toString()) }
            }
            val preferencesContainer = FrameLayout(context).apply { id = View.generateViewId() }
            addView(preferencesContainer, LinearLayout.LayoutParams(matchParent, 0, 1f))
            // Added as a child fragment, so its lifecycle follows this fragment's.
            childFragmentManager.beginTransaction().replace(preferencesContainer.id, PreferencesFragment()).commit()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Registered only after the lateinit views exist, so showUser can use them.
        App.userRepository.addObserver(this)
        showUser()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here stops the repository from calling into views that are already
        // destroyed.
        App.userRepository.deleteObserver(this)
    }

    override fun update(observable: Observable?, arg: Any?) {
        // Only a real change refreshes the screen, so setting an equal user does not overwrite
        // text being edited.
        if (arg == UserRepository.DidUpdateNotification) showUser()
    }

    private fun showUser() {
        val user = App.userRepository.user
        // With no user the name field is cleared and Glide receives a null model.
        nameField.setText(user?.name)
        Glide.with(this).load(user?.avatar).into(avatarView)
    }
}
