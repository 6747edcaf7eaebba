package ru.ixvomex.workspace.beta.data.push

import android.content.Context
import android.util.Base64
import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.hybrid.HpkePublicKey
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The push identity of this install, kept in SharedPreferences: one device key pair with its key
 * uuid, and one registration uuid per account (ownerKey).
 *
 * The key pair is HPKE (RFC 9180: DHKEM X25519, HKDF-SHA256, AES-256-GCM), a Tink keyset. Its
 * public key goes to the server as the raw 32-byte X25519 key in Base64; the server seals a push
 * payload for it in HPKE base mode, one shot, with the key uuid's UTF-8 bytes as info, and sends
 * the encapsulated key followed by the ciphertext ([openPayload] reverses that).
 *
 * An older version kept one registration uuid for the whole install; the first account asking
 * for a registration uuid takes it over, so its server-side registration is updated in place.
 */
class LocalPushDeviceIdentityProvider(context: Context) : PushDeviceIdentityProvider {
    private val appContext = context.applicationContext
    private val values = appContext.getSharedPreferences(VALUES_FILE, Context.MODE_PRIVATE)
    private val mutex = Mutex()

    private val keyset: KeysetHandle by lazy {
        HybridConfig.register()
        AndroidKeysetManager.Builder()
            .withSharedPref(appContext, KEYSET_NAME, KEYSET_FILE)
            .withKeyTemplate(KeyTemplates.get("DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM_RAW"))
            .build()
            .keysetHandle
    }

    override suspend fun getOrCreateIdentity(ownerKey: String): PushDeviceIdentity {
        val registrationUuid = getOrCreateRegistrationUuid(ownerKey)
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                val publicKey = keyset.publicKeysetHandle.primary.key as HpkePublicKey
                PushDeviceIdentity(
                    registrationUuid = registrationUuid,
                    keyUuid = storedOrNew(KEY_UUID),
                    publicKey = Base64.encodeToString(publicKey.publicKeyBytes.toByteArray(), Base64.NO_WRAP),
                )
            }
        }
    }

    override suspend fun getOrCreateRegistrationUuid(ownerKey: String): String = withContext(Dispatchers.IO) {
        mutex.withLock {
            val name = REGISTRATION_UUID_PREFIX + ownerKey
            values.getString(name, null) ?: run {
                val legacy = values.getString(LEGACY_REGISTRATION_UUID, null)
                val uuid = legacy ?: UUID.randomUUID().toString()
                values.edit().putString(name, uuid).remove(LEGACY_REGISTRATION_UUID).commit()
                uuid
            }
        }
    }

    override suspend fun legacyRegistrationUuid(): String? = withContext(Dispatchers.IO) {
        mutex.withLock { values.getString(LEGACY_REGISTRATION_UUID, null) }
    }

    /**
     * The plaintext of a payload that the server sealed for this device's key; null when it was
     * sealed for another key uuid or cannot be opened.
     */
    fun openPayload(keyUuid: String, sealed: ByteArray): ByteArray? {
        if (values.getString(KEY_UUID, null) != keyUuid) {
            return null
        }
        return runCatching {
            keyset.getPrimitive(RegistryConfiguration.get(), HybridDecrypt::class.java)
                .decrypt(sealed, keyUuid.toByteArray(Charsets.UTF_8))
        }.getOrNull()
    }

    private fun storedOrNew(name: String): String =
        values.getString(name, null) ?: UUID.randomUUID().toString().also { values.edit().putString(name, it).commit() }

    private companion object {
        const val VALUES_FILE = "workspace_push_device"
        const val KEYSET_FILE = "workspace_push_device_keyset"
        const val KEYSET_NAME = "push_device_keyset"
        const val KEY_UUID = "key_uuid"
        const val REGISTRATION_UUID_PREFIX = "registration_uuid_"
        /** Where the older, install-wide registration uuid was kept. */
        const val LEGACY_REGISTRATION_UUID = "registration_uuid"
    }
}
