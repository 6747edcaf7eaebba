package ru.ixvomex.workspace.beta.data

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The snapshot cache: every account's rows in one database, told apart by owner_key_hash. Only
 * the payload columns are encrypted; keys, positions and timestamps stay readable by SQL.
 */
@Database(
    entities = [
        CachedStreamEntity::class,
        CachedTopicEntity::class,
        CachedMessageEntity::class,
        CachedConversationPaginationEntity::class,
        CachedFolderEntity::class,
        CachedUserEntity::class,
        CachedStreamBindingEntity::class,
        CachedTimelineEntity::class,
        CachedTimelineMessageEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
internal abstract class WorkspaceSnapshotDatabase : RoomDatabase() {
    abstract fun snapshotDao(): WorkspaceSnapshotDao
}
