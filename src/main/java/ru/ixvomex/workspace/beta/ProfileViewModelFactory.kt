/*
 * Builds ProfileViewModel for the lifecycle ViewModelProvider, handing it the shared user view
 * model, API client and push registration manager. Playing a notification sound, and sizing or
 * clearing an account's attachment cache, are passed in as lambdas bound to the application
 * context and its cacheDir. As a result, no Context appears among the view model's constructor
 * arguments.
 */
package ru.ixvomex.workspace.beta

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ixvomex.workspace.beta.data.WorkspaceNotificationSoundController
import ru.ixvomex.workspace.beta.data.accountAttachmentCacheSizeBytes
import ru.ixvomex.workspace.beta.data.clearAccountAttachmentCache
import ru.ixvomex.workspace.beta.data.push.PushDeviceRegistrationManager
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.profile.ProfileViewModel

class ProfileViewModelFactory(
    private val userViewModel: UserViewModel,
    private val client: WorkspaceAPIClient,
    private val pushDeviceRegistrationManager: PushDeviceRegistrationManager,
    private val appContext: Context,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts ProfileViewModel or any supertype of it, such as ViewModel, so
        // the cast to T holds at runtime.
        if (modelClass.isAssignableFrom(ProfileViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ProfileViewModel(
                userViewModel = userViewModel,
                client = client,
                pushDeviceRegistrationManager = pushDeviceRegistrationManager,
                activateNotificationSound = { sound ->
                    WorkspaceNotificationSoundController.activate(appContext, sound)
                },
                accountCacheSizeBytes = { ownerKey ->
                    accountAttachmentCacheSizeBytes(appContext.cacheDir, ownerKey)
                },
                clearAccountCache = { ownerKey ->
                    clearAccountAttachmentCache(appContext.cacheDir, ownerKey)
                },
            ) as T
        }
        // A request for any other class fails here rather than returning null.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
