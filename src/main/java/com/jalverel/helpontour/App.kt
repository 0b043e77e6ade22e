/*
 * Holds the app-wide singletons and a few shared helpers. App.onCreate builds the services once,
 * in dependency order, and exposes them through lateinit companion fields, so any use of App.*
 * before onCreate throws. The token lives in private SharedPreferences, and signing out clears
 * both the token and the user, which notifies the repository's observers. The JSON config classes
 * are read lazily from bundled assets through loadAsset on first access.
 */
package com.jalverel.helpontour

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.jalverel.helpontour.API.Api
import com.jalverel.helpontour.API.services.UpdateCurrentUserService
import com.jalverel.helpontour.Data.CartRepository
import com.jalverel.helpontour.Data.UserRepository
import com.jalverel.helpontour.Misc.ActionCableManager
import com.jalverel.helpontour.Modules.livestream.CurrentLivestreamRepository
import com.jalverel.helpontour.Modules.notifications.NotificationsManager
import com.jalverel.helpontour.stubs.SignInActivity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // context is assigned first because toDipFloat, toColor, loadAsset and DrawableBuilder
        // read App.context.
        context = this
        credentialsStore = CredentialsStore(this)
        userRepository = UserRepository()
        // CartRepository registers itself as an observer of userRepository in its init, so
        // userRepository must already exist.
        cartRepository = CartRepository(userRepository)
        notificationsManager = NotificationsManager(this)
        updateCurrentUserService = UpdateCurrentUserService(userRepository)
        // ActionCableManager needs the notifications manager so it can reload notifications when
        // messages arrive.
        actionCableManager = ActionCableManager(notificationsManager)
        appStateSwitcher = AppStateSwitcher()
    }

    companion object {
        lateinit var context: Context
        lateinit var credentialsStore: CredentialsStore
        lateinit var userRepository: UserRepository
        lateinit var cartRepository: CartRepository
        lateinit var notificationsManager: NotificationsManager
        lateinit var updateCurrentUserService: UpdateCurrentUserService
        lateinit var actionCableManager: ActionCableManager
        lateinit var appStateSwitcher: AppStateSwitcher
    }
}

class CredentialsStore(context: Context) {
    private val preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    /**
     * Every read and write goes straight to preferences with no cache. apply writes in the
     * background, and putting null removes the key.
     */
    var token: String?
        get() = preferences.getString("token", null)
        set(value) = preferences.edit().putString("token", value).apply()

    /**
     * Being signed in here means only that some token string is stored.
     */
    val isSignedIn: Boolean
        get() = token != null
}

class AppStateSwitcher {
    fun switchToSignedOutState(activity: Activity) {
        // The token is cleared before the user, so observers reacting to the clear already see an
        // empty credential store.
        App.credentialsStore.token = null
        App.userRepository.clear()
        // finish removes the current activity, so Back does not return to it from the sign-in
        // screen.
        activity.startActivity(Intent(activity, SignInActivity::class.java))
        activity.finish()
    }
}

fun createCurrentLivestreamRepository() = CurrentLivestreamRepository()

/**
 * Depth-first, pre-order search that returns the first match, checking the view itself before any
 * of its children.
 */
fun View.findChildRecursively(predicate: (View) -> Boolean): View? {
    if (predicate(this)) return this
    if (this !is ViewGroup) return null
    for (i in 0 until childCount) getChildAt(i).findChildRecursively(predicate)?.let { return it }
    return null
}

/**
 * Converts dp to pixels; on a screen with density 2.0, 28 becomes 56f.
 */
fun Int.toDipFloat(): Float = this * App.context.resources.displayMetrics.density

/**
 * Reads the whole asset as text and decodes it with Api.json; a missing asset or invalid JSON
 * throws.
 */
inline fun <reified T> loadAsset(name: String): T =
    Api.json.decodeFromString(App.context.assets.open(name).bufferedReader().use { it.readText() })

@Serializable
class ArtistConfig(
    @SerialName("primary-bg-color") val primaryBgColor: String,
    @SerialName("icon-color") val iconColor: String
) {
    companion object {
        /**
         * The asset is parsed once, on first access.
         */
        val shared: ArtistConfig by lazy { loadAsset("artist_config.json") }
    }
}

@Serializable
class AppConfig(
    @SerialName("api-url") var apiUrl: String,
    @SerialName("cable-url") var cableUrl: String,
    @SerialName("join-url") val joinUrl: String
) {
    companion object {
        /**
         * Api reads apiUrl from this instance on every request.
         */
        val shared: AppConfig by lazy { loadAsset("app_config.json") }
    }
}

