/*
 * Sends profile edits for the signed-in user and writes the returned User into UserRepository,
 * whose observers then refresh.
 */
package com.jalverel.helpontour.Misc

import com.jalverel.helpontour.API.Requests.UpdateUserAvatarRequest
import com.jalverel.helpontour.API.Requests.UpdateUserRequest
import com.jalverel.helpontour.Data.User
import com.jalverel.helpontour.Data.UserRepository
import com.jalverel.helpontour.MainActivity

class UserProfileUpdater(
    private val activity: MainActivity,
    private val userRepository: UserRepository,
    private val updateUserRequest: UpdateUserRequest,
    private val updateUserAvatarRequest: UpdateUserAvatarRequest
) {
    fun changeAvatar() {
        val imagePicker = ImagePicker(activity)
        // The handler is parked on the activity and replaced on every call; a result the picker
        // does not recognise gives null, and nothing is sent.
        activity.waitForActivityResult = { requestCode, resultCode, data ->
            imagePicker.getImageFromActivityResult(requestCode, resultCode, data)?.let { image ->
                updateUserAvatarRequest.send(image, ::store)
            }
        }
        imagePicker.showPickerDialog(activity, null)
    }

    fun updateName(name: String) = updateUserRequest.send(name, ::store)

    /**
     * Failures are dropped, and only a success updates the repository.
     */
    private fun store(result: Result<User>) = result.onSuccess { userRepository.user = it }
}
