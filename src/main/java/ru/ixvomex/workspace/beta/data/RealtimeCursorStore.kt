package ru.ixvomex.workspace.beta.data

private const val MAX_EPOCH_GENERATION_CHARS = 256

/**
 * Cursors are stored per ownerKey, and read may return null, which callers must handle.
 */
interface RealtimeCursorStore {
    suspend fun read(ownerKey: String): PersistedRealtimeCursor?
    suspend fun write(ownerKey: String, cursor: PersistedRealtimeCursor)
    suspend fun clearAccount(ownerKey: String)
}
