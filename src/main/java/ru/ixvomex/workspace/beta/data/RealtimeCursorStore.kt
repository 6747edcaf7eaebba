/*
 * Keeps one realtime cursor per account as a JSON string in TinkSealedValues, under
 * workspaceStorageKey(ownerKey). Read returns null when the entry is absent or cannot be decoded,
 * and write and clear replace or drop that single entry. All three calls switch to Dispatchers.IO.
 */
package ru.ixvomex.workspace.beta.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Upper bound on epochGeneration length, checked when a cursor is built or decoded.
 */
private const val MAX_EPOCH_GENERATION_CHARS = 256

interface RealtimeCursorStore {
    suspend fun read(ownerKey: String): PersistedRealtimeCursor?
    suspend fun write(ownerKey: String, cursor: PersistedRealtimeCursor)
    suspend fun clearAccount(ownerKey: String)
}

/**
 * Where the realtime stream of an account was left: the server's epoch generation and the last
 * epoch version applied in it.
 */
@Serializable
data class PersistedRealtimeCursor(
    val epochGeneration: String,
    val epochVersion: Int,
) {
    init {
        require(epochGeneration.length <= MAX_EPOCH_GENERATION_CHARS)
    }
}

/** [RealtimeCursorStore] encrypted with Tink in SharedPreferences; it survives restarts. */
class TinkRealtimeCursorStore(context: Context) : RealtimeCursorStore {
    private val values = TinkSealedValues(context, "workspace_realtime_cursors")

    override suspend fun read(ownerKey: String): PersistedRealtimeCursor? = withContext(Dispatchers.IO) {
        values.get(workspaceStorageKey(ownerKey))?.let {
            // Any decoding failure gives null instead of an exception, so a corrupt value reads
            // the same as no cursor. This includes an over-long generation rejected by init.
            runCatching { Json.decodeFromString(PersistedRealtimeCursor.serializer(), it) }.getOrNull()
        }
    }

    override suspend fun write(ownerKey: String, cursor: PersistedRealtimeCursor) = withContext(Dispatchers.IO) {
        // Overwrites any earlier cursor stored for the same owner key.
        values.put(workspaceStorageKey(ownerKey), Json.encodeToString(PersistedRealtimeCursor.serializer(), cursor))
    }

    override suspend fun clearAccount(ownerKey: String) = withContext(Dispatchers.IO) {
        values.remove(workspaceStorageKey(ownerKey))
    }
}
