/*
 * Writes a cached timeline message entity into cached_timeline_messages; its columns match
 * cached_messages with a kind column added right after the owner hash.
 */
package ru.ixvomex.workspace.beta.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedTimelineMessageInsertAdapter : EntityInsertAdapter<CachedTimelineMessageEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_timeline_messages` (`owner_key_hash`,`kind`,`uuid`,`stream_uuid`,`topic_uuid`,`position`,`created_at_millis`,`updated_at_millis`,`encrypted_payload`,`cached_at_millis`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    /**
     * Ten placeholders are bound; each index past the first is one higher than in the message
     * adapter because kind takes index 2.
     */
    protected override fun bind(statement: SQLiteStatement, entity: CachedTimelineMessageEntity) {
        statement.bindText(1, entity.ownerKeyHash)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.uuid)
        statement.bindText(4, entity.streamUuid)
        statement.bindText(5, entity.topicUuid)
        // Position is widened to Long, while the timestamps and cache time are bound unchanged.
        statement.bindLong(6, entity.position.toLong())
        statement.bindLong(7, entity.createdAtMillis)
        statement.bindLong(8, entity.updatedAtMillis)
        statement.bindBlob(9, entity.encryptedPayload)
        statement.bindLong(10, entity.cachedAtMillis)
    }
}
