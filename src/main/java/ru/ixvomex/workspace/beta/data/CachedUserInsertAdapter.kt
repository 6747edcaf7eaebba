/*
 * Maps a cached user entity to a cached_users row; INSERT OR REPLACE overwrites a conflicting row
 * rather than failing.
 */
package ru.ixvomex.workspace.beta.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedUserInsertAdapter : EntityInsertAdapter<CachedUserEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_users` (`owner_key_hash`,`uuid`,`position`,`encrypted_payload`,`cached_at_millis`) VALUES (?,?,?,?,?)"

    /**
     * Makes five 1-based binds in column order, with position widened to Long for bindLong.
     */
    protected override fun bind(statement: SQLiteStatement, entity: CachedUserEntity) {
        statement.bindText(1, entity.ownerKeyHash)
        statement.bindText(2, entity.uuid)
        statement.bindLong(3, entity.position.toLong())
        statement.bindBlob(4, entity.encryptedPayload)
        statement.bindLong(5, entity.cachedAtMillis)
    }
}
