package com.jalverel.helpontour.API.services

import com.jalverel.helpontour.API.Api
import com.jalverel.helpontour.Data.User
import com.jalverel.helpontour.Data.UserRepository

/**
 * Fetches the signed-in user into the repository; a failure keeps the last user.
 */
class UpdateCurrentUserService(private val userRepository: UserRepository) {
    fun update(onUpdated: (() -> Unit)? = null) {
        Api.call<User>("GET", "me") { result ->
            result.onSuccess { userRepository.user = it }
            onUpdated?.invoke()
        }
    }
}
