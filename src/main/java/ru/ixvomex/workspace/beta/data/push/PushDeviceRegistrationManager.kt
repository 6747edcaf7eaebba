package ru.ixvomex.workspace.beta.data.push

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import ru.ixvomex.workspace.beta.data.remote.dto.PushDeviceEncryptionData
import ru.ixvomex.workspace.beta.data.remote.dto.PushDeviceRequestData

/**
 * Registers this device for the pushes of an account and removes that registration again. Both
 * go through [remoteDataSource] with the active account's credentials, so [register] is for the
 * account that is active now and [unregister] must run before its sign-out removes them.
 */
class PushDeviceRegistrationManager(
    private val identityProvider: PushDeviceIdentityProvider,
    private val remoteDataSource: PushDeviceRemoteDataSource,
    private val tokenProvider: PushRegistrationTokenProvider,
) {
    /**
     * Sends this device's push token and key for [ownerKey], the active account. False when no
     * token could be had or the server did not take the registration.
     */
    suspend fun register(ownerKey: String): Boolean {
        val token = try {
            tokenProvider.currentToken()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "Push token unavailable", error)
            return false
        }
        val identity = identityProvider.getOrCreateIdentity(ownerKey)
        return remoteDataSource.register(
            registrationUuid = identity.registrationUuid,
            data = PushDeviceRequestData(
                transport = TRANSPORT,
                platform = PLATFORM,
                registrationToken = token,
                encryption = PushDeviceEncryptionData(keyUuid = identity.keyUuid, publicKey = identity.publicKey),
            ),
        )
    }

    /**
     * Deletes the registration of [ownerKey], the active account, on sign-out, and a registration
     * left by an older version that no account has taken over. Gives up after [timeoutMillis], so
     * an unreachable server does not hold up the sign-out; true only when the account's
     * registration was deleted in time.
     */
    suspend fun unregister(ownerKey: String, timeoutMillis: Long): Boolean =
        withTimeoutOrNull(timeoutMillis) {
            val deleted = remoteDataSource.delete(identityProvider.getOrCreateRegistrationUuid(ownerKey))
            identityProvider.legacyRegistrationUuid()?.let { remoteDataSource.delete(it) }
            deleted
        } ?: false

    private companion object {
        const val TAG = "PushDeviceRegistration"
        /** Firebase Cloud Messaging. */
        const val TRANSPORT = "fcm"
        const val PLATFORM = "android"
    }
}
