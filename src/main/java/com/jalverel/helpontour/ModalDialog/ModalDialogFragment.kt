/*
 * Full-screen dialog that hosts another fragment inside a container view it creates itself.
 */
package com.jalverel.helpontour.ModalDialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.jalverel.helpontour.R

class ModalDialogFragment : DialogFragment() {
    var contentFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run in onCreate, before the dialog is built, for the app theme to take
        // effect.
        setStyle(STYLE_NORMAL, R.style.AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = View.generateViewId() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // contentFragment must be set before the view is created; it is held only in this field
        // and is not restored from savedInstanceState.
        contentFragment?.let { childFragmentManager.beginTransaction().replace(view.id, it).commit() }
    }
}
