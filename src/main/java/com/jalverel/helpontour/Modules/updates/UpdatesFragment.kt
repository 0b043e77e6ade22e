/*
 * Shows the updates tab: its view is an empty FrameLayout, and once that view exists it sets up
 * MainActivity's toolbar from UIConfig.shared.updates. The title is always set. The profile and
 * menu buttons are added only when the config defines them, and they open the private profile and
 * the menu.
 */
package com.jalverel.helpontour.Modules.updates

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.jalverel.helpontour.Components.ProfileButton
import com.jalverel.helpontour.Components.ToolbarIconButton
import com.jalverel.helpontour.MainActivity
import com.jalverel.helpontour.UIConfigComponents.UIConfig
import com.jalverel.helpontour.main_activity.openPrivateProfile

class UpdatesFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast throws if any activity other than MainActivity hosts this fragment.
        val activity = requireActivity() as MainActivity
        val updates = UIConfig.shared.updates
        activity.setTitle(updates.title)
        updates.profileButton?.let { activity.setToolbarRightIcon(ProfileButton(activity, it)) { activity.openPrivateProfile() } }
        // The empty anonymous subclass lets ToolbarIconButton be built straight from the
        // configured icon at 18 by 18.
        updates.menuButton?.let { activity.setToolbarLeftIcon(object : ToolbarIconButton(activity, it.icon, 18, 18) {}) { activity.openMenu() } }
    }
}
