package ru.ixvomex.workspace.beta.data

interface CredentialStore {
    /**
     * The nullable result means callers must handle a missing value.
     */
    fun read(accountKey: String, credential: Credential): String?
    fun write(accountKey: String, credential: Credential, value: String)
    fun remove(accountKey: String, credential: Credential)
    /** Throws when the store's key is there but cannot be read. */
    fun openKey()
    /**
     * Unlike the other members, this takes no account key.
     */
    fun clear()
}
