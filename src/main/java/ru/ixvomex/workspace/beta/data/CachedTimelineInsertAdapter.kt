/*
 * Stores a cached timeline entity in cached_timelines with INSERT OR REPLACE; unlike the other
 * tables it has no uuid or position column, only owner hash and kind.
 */
package ru.ixvomex.workspace.beta.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedTimelineInsertAdapter : EntityInsertAdapter<CachedTimelineEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_timelines` (`owner_key_hash`,`kind`,`encrypted_payload`,`cached_at_millis`) VALUES (?,?,?,?)"

    /**
     * Four placeholders are bound 1-based in the order of the column list.
     */
    protected override fun bind(statement: SQLiteStatement, entity: CachedTimelineEntity) {
        statement.bindText(1, entity.ownerKeyHash)
        statement.bindText(2, entity.kind)
        statement.bindBlob(3, entity.encryptedPayload)
        statement.bindLong(4, entity.cachedAtMillis)
    }
}
