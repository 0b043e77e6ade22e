/*
 * Has no screen of its own: it fetches app_configuration, stores it only when the request
 * succeeds, then always marks the app initialized, starts MainActivity and finishes itself. If the
 * request fails, the previous AppConfiguration.shared is kept.
 */
package com.jalverel.helpontour

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jalverel.helpontour.API.Api
import com.jalverel.helpontour.Extensions.applyUIConfig
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration

class SplashActivity : AppCompatActivity() {
    object Constants {
        var hasBeenInitialized = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyUIConfig()
        super.onCreate(savedInstanceState)
        Api.call<AppConfiguration>("GET", "app_configuration") { result ->
            result.onSuccess { AppConfiguration.shared = it }
            Constants.hasBeenInitialized = true
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
