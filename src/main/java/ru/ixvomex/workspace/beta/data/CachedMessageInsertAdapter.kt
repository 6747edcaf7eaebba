/*
 * Writes a cached message entity as a cached_messages row with owner, message, stream and topic
 * ids plus timestamps, replacing any conflicting row.
 */
package ru.ixvomex.workspace.beta.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedMessageInsertAdapter : EntityInsertAdapter<CachedMessageEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_messages` (`owner_key_hash`,`uuid`,`stream_uuid`,`topic_uuid`,`position`,`created_at_millis`,`updated_at_millis`,`encrypted_payload`,`cached_at_millis`) VALUES (?,?,?,?,?,?,?,?,?)"

    /**
     * Binds nine placeholders in the order of the column list; reordering either side silently
     * stores values in the wrong columns.
     */
    protected override fun bind(statement: SQLiteStatement, entity: CachedMessageEntity) {
        statement.bindText(1, entity.ownerKeyHash)
        statement.bindText(2, entity.uuid)
        statement.bindText(3, entity.streamUuid)
        statement.bindText(4, entity.topicUuid)
        // Position is widened to Long for bindLong; both millis fields are bound unchanged.
        statement.bindLong(5, entity.position.toLong())
        statement.bindLong(6, entity.createdAtMillis)
        statement.bindLong(7, entity.updatedAtMillis)
        statement.bindBlob(8, entity.encryptedPayload)
        statement.bindLong(9, entity.cachedAtMillis)
    }
}
