package ru.ixvomex.workspace.beta.data.push

/** Source of the push transport's registration token for this device. */
interface PushRegistrationTokenProvider {
    /** The current registration token; throws when the transport cannot give one. */
    suspend fun currentToken(): String
}
