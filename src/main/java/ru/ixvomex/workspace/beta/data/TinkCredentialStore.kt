package ru.ixvomex.workspace.beta.data

import android.content.Context
import android.util.Base64
import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager

/**
 * Tokens encrypted with a Tink AEAD (AES-256-GCM), whose keyset is kept in SharedPreferences;
 * each value is bound to its account and credential name.
 */
class TinkCredentialStore(context: Context) : CredentialStore {
    private val appContext = context.applicationContext
    private val values = appContext.getSharedPreferences(VALUES_FILE, Context.MODE_PRIVATE)

    private val aead: Aead by lazy {
        AeadConfig.register()
        AndroidKeysetManager.Builder()
            .withSharedPref(appContext, KEYSET_NAME, KEYSET_FILE)
            .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
            .build()
            .keysetHandle
            .getPrimitive(RegistryConfiguration.get(), Aead::class.java)
    }

    /** Null also when the stored value can no longer be decrypted. */
    override fun read(accountKey: String, credential: Credential): String? {
        val name = entryName(accountKey, credential)
        val stored = values.getString(name, null) ?: return null
        return runCatching {
            String(aead.decrypt(Base64.decode(stored, Base64.NO_WRAP), name.toByteArray()), Charsets.UTF_8)
        }.getOrNull()
    }

    override fun write(accountKey: String, credential: Credential, value: String) {
        val name = entryName(accountKey, credential)
        val sealed = aead.encrypt(value.toByteArray(Charsets.UTF_8), name.toByteArray())
        values.edit().putString(name, Base64.encodeToString(sealed, Base64.NO_WRAP)).commit()
    }

    override fun remove(accountKey: String, credential: Credential) {
        values.edit().remove(entryName(accountKey, credential)).commit()
    }

    override fun clear() {
        values.edit().clear().commit()
    }

    private fun entryName(accountKey: String, credential: Credential) = "${accountKey}_${credential.storageSuffix}"

    private companion object {
        const val VALUES_FILE = "workspace_credentials"
        const val KEYSET_FILE = "workspace_credentials_keyset"
        const val KEYSET_NAME = "credentials_keyset"
    }
}
