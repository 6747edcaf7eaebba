/*
 * Maps a cached folder entity onto a cached_folders row; a conflicting row is replaced rather than
 * rejected.
 */
package ru.ixvomex.workspace.beta.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedFolderInsertAdapter : EntityInsertAdapter<CachedFolderEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_folders` (`owner_key_hash`,`uuid`,`position`,`encrypted_payload`,`cached_at_millis`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CachedFolderEntity) {
        statement.bindText(1, entity.ownerKeyHash)
        statement.bindText(2, entity.uuid)
        // Position is widened with toLong because bindLong is the integer binder; bind order must
        // match the column list.
        statement.bindLong(3, entity.position.toLong())
        statement.bindBlob(4, entity.encryptedPayload)
        statement.bindLong(5, entity.cachedAtMillis)
    }
}
