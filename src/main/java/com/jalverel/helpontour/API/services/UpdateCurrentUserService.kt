/*
 * Fetches the current user again and stores the result in UserRepository.
 */
package com.jalverel.helpontour.API.services

import com.jalverel.helpontour.API.Api
import com.jalverel.helpontour.Data.User
import com.jalverel.helpontour.Data.UserRepository

class UpdateCurrentUserService(private val userRepository: UserRepository) {
    fun update(onUpdated: (() -> Unit)? = null) {
        // onUpdated runs after success and after failure alike, and a failure leaves the stored
        // user unchanged.
        Api.call<User>("GET", "me") { result ->
            result.onSuccess { userRepository.user = it }
            onUpdated?.invoke()
        }
    }
}
