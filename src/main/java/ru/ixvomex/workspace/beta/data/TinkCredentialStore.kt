package ru.ixvomex.workspace.beta.data

import android.content.Context

/**
 * Tokens encrypted with a Tink AEAD whose keyset is kept in SharedPreferences; each value is bound
 * to its account and credential name.
 */
class TinkCredentialStore(context: Context) : CredentialStore {
    private val values = TinkSealedValues(context, "workspace_credentials")

    override fun read(accountKey: String, credential: Credential): String? = values.get(entryName(accountKey, credential))

    override fun write(accountKey: String, credential: Credential, value: String) {
        values.put(entryName(accountKey, credential), value)
    }

    override fun remove(accountKey: String, credential: Credential) {
        values.remove(entryName(accountKey, credential))
    }

    override fun openKey() {
        values.openStoredKey()
    }

    override fun clear() {
        values.clear()
    }

    private fun entryName(accountKey: String, credential: Credential) = "${accountKey}_${credential.storageSuffix}"
}
