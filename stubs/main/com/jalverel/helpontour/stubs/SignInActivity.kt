// Stand-in for the sign-in service: its button stores a new token and restarts the app.
package com.jalverel.helpontour.stubs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.jalverel.helpontour.App
import com.jalverel.helpontour.SplashActivity
import java.util.UUID

class SignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Button(this).apply {
            text = "Sign in"
            setOnClickListener {
                App.credentialsStore.token = UUID.randomUUID().toString()
                startActivity(Intent(context, SplashActivity::class.java))
                finish()
            }
        })
    }
}
