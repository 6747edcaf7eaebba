/*
 * Writes a cached topic entity into cached_topics through INSERT OR REPLACE, storing the topic's
 * stream id as a column of its own next to its uuid.
 */
package ru.ixvomex.workspace.beta.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedTopicInsertAdapter : EntityInsertAdapter<CachedTopicEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_topics` (`owner_key_hash`,`uuid`,`stream_uuid`,`position`,`encrypted_payload`,`cached_at_millis`) VALUES (?,?,?,?,?,?)"

    /**
     * Binds six placeholders in column order, with position widened to Long and the payload bound
     * as a blob.
     */
    protected override fun bind(statement: SQLiteStatement, entity: CachedTopicEntity) {
        statement.bindText(1, entity.ownerKeyHash)
        statement.bindText(2, entity.uuid)
        statement.bindText(3, entity.streamUuid)
        statement.bindLong(4, entity.position.toLong())
        statement.bindBlob(5, entity.encryptedPayload)
        statement.bindLong(6, entity.cachedAtMillis)
    }
}
