/*
 * Declares suspending access to push device identities and registration UUIDs, keyed by an owner
 * key.
 */
package ru.ixvomex.workspace.beta.data.push

interface PushDeviceIdentityProvider {
    suspend fun getOrCreateIdentity(ownerKey: String): PushDeviceIdentity

    suspend fun getOrCreateRegistrationUuid(ownerKey: String): String

    suspend fun legacyRegistrationUuid(): String?
}
