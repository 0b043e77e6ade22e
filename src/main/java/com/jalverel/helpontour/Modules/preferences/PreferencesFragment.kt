/*
 * Builds the settings screen in code, not from XML, holding one display-only preference whose
 * summary is a fixed platform version string; rootKey is ignored.
 */
package com.jalverel.helpontour.Modules.preferences

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

class PreferencesFragment: PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = preferenceManager.context
        val screen = preferenceManager.createPreferenceScreen(context)

        screen.addPreference(Preference(context).apply {
            key = "PLATFORM_VERSION"
            title = "Platform version"
            summary = "1.17.0"
        })

        this.preferenceScreen = screen
    }
}
