package com.jalverel.helpontour

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.jalverel.helpontour.API.services.UpdateCurrentUserService
import com.jalverel.helpontour.Data.CartRepository
import com.jalverel.helpontour.Data.UserRepository
import com.jalverel.helpontour.Misc.ActionCableManager
import com.jalverel.helpontour.Modules.livestream.CurrentLivestreamRepository
import com.jalverel.helpontour.Modules.notifications.NotificationsManager
import com.jalverel.helpontour.stubs.SignInActivity

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
        credentialsStore = CredentialsStore(this)
        userRepository = UserRepository()
        cartRepository = CartRepository(userRepository)
        notificationsManager = NotificationsManager(this)
        updateCurrentUserService = UpdateCurrentUserService(userRepository)
        actionCableManager = ActionCableManager(notificationsManager)
        appStateSwitcher = AppStateSwitcher()
    }

    companion object {
        lateinit var context: Context; private set
        lateinit var credentialsStore: CredentialsStore; private set
        lateinit var userRepository: UserRepository; private set
        lateinit var cartRepository: CartRepository; private set
        lateinit var notificationsManager: NotificationsManager; private set
        lateinit var updateCurrentUserService: UpdateCurrentUserService; private set
        lateinit var actionCableManager: ActionCableManager; private set
        lateinit var appStateSwitcher: AppStateSwitcher; private set
    }
}

class CredentialsStore(context: Context) {
    private val preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    var token: String?
        get() = preferences.getString("token", null)
        set(value) = preferences.edit().putString("token", value).apply()

    val isSignedIn: Boolean
        get() = token != null
}

class AppStateSwitcher {
    fun switchToSignedOutState(activity: Activity) {
        App.credentialsStore.token = null
        App.userRepository.clear()
        activity.startActivity(Intent(activity, SignInActivity::class.java))
        activity.finish()
    }
}

fun createCurrentLivestreamRepository() = CurrentLivestreamRepository()

fun View.findChildRecursively(predicate: (View) -> Boolean): View? {
    if (predicate(this)) return this
    if (this !is ViewGroup) return null
    for (i in 0 until childCount) getChildAt(i).findChildRecursively(predicate)?.let { return it }
    return null
}

fun Int.toDipFloat(): Float = this * App.context.resources.displayMetrics.density
