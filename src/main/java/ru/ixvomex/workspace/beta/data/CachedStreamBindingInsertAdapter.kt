/*
 * Writes a cached stream binding entity to cached_stream_bindings through INSERT OR REPLACE, so a
 * conflicting row is overwritten instead of failing the insert.
 */
package ru.ixvomex.workspace.beta.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedStreamBindingInsertAdapter : EntityInsertAdapter<CachedStreamBindingEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_stream_bindings` (`owner_key_hash`,`uuid`,`stream_uuid`,`position`,`encrypted_payload`,`cached_at_millis`) VALUES (?,?,?,?,?,?)"

    /**
     * Six placeholders are bound 1-based in column order, with position widened to Long and the
     * payload bound as a blob.
     */
    protected override fun bind(statement: SQLiteStatement, entity: CachedStreamBindingEntity) {
        statement.bindText(1, entity.ownerKeyHash)
        statement.bindText(2, entity.uuid)
        statement.bindText(3, entity.streamUuid)
        statement.bindLong(4, entity.position.toLong())
        statement.bindBlob(5, entity.encryptedPayload)
        statement.bindLong(6, entity.cachedAtMillis)
    }
}
