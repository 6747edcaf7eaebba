/*
 * Turns a cached stream entity into a cached_streams row with an INSERT OR REPLACE statement.
 */
package ru.ixvomex.workspace.beta.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedStreamInsertAdapter : EntityInsertAdapter<CachedStreamEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_streams` (`owner_key_hash`,`uuid`,`position`,`encrypted_payload`,`cached_at_millis`) VALUES (?,?,?,?,?)"

    /**
     * Uses the same five-column layout as the folder and user adapters: text keys, position
     * widened to Long, blob payload, then the cache timestamp.
     */
    protected override fun bind(statement: SQLiteStatement, entity: CachedStreamEntity) {
        statement.bindText(1, entity.ownerKeyHash)
        statement.bindText(2, entity.uuid)
        statement.bindLong(3, entity.position.toLong())
        statement.bindBlob(4, entity.encryptedPayload)
        statement.bindLong(5, entity.cachedAtMillis)
    }
}
