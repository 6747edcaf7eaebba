/*
 * Keeps a per-account encrypted cache in Room: streams, topics, messages, conversation pagination,
 * folders, users, stream bindings, and timelines split by kind. Every query is scoped by
 * owner_key_hash. Reads also drop rows whose encrypted_payload length exceeds maxEncryptedBytes
 * and cap the row count with LIMIT. The @Transaction methods at the end combine the single-table
 * queries. readAccount and replaceAccount load or swap the whole workspace snapshot at once,
 * clearAccount wipes it, and readTimeline and replaceTimeline do the same for one timeline kind.
 */
package ru.ixvomex.workspace.beta.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/**
 * Each table is read with its own size cap and row limit, so a caller can bound memory per table.
 */
@Dao
internal interface WorkspaceSnapshotDao {

    /**
     * The size filter runs before LIMIT, so oversized rows are skipped rather than counted. With
     * limit 50 and 3 oversized rows among the first 50 positions, up to 50 rows still come back,
     * taken from further down.
     */
    @Query(
        """
        SELECT * FROM cached_streams
        WHERE owner_key_hash = :ownerKeyHash
          AND length(encrypted_payload) <= :maxEncryptedBytes
        ORDER BY position ASC
        LIMIT :limit
        """,
    )
    suspend fun readStreams(
        ownerKeyHash: String,
        limit: Int,
        maxEncryptedBytes: Int,
    ): List<CachedStreamEntity>

    /**
     * On a key or unique-constraint conflict, the new row replaces the stored one instead of
     * failing the whole batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStreams(streams: List<CachedStreamEntity>)

    /**
     * Removes only this owner's streams; other accounts sharing the table are untouched.
     */
    @Query("DELETE FROM cached_streams WHERE owner_key_hash = :ownerKeyHash")
    suspend fun deleteStreams(ownerKeyHash: String)

    /**
     * Rows are grouped by stream, then ordered by position. LIMIT counts across every stream, so
     * streams with large uuids are the first to lose topics.
     */
    @Query(
        """
        SELECT * FROM cached_topics
        WHERE owner_key_hash = :ownerKeyHash
          AND length(encrypted_payload) <= :maxEncryptedBytes
        ORDER BY stream_uuid ASC, position ASC
        LIMIT :limit
        """,
    )
    suspend fun readTopics(
        ownerKeyHash: String,
        limit: Int,
        maxEncryptedBytes: Int,
    ): List<CachedTopicEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTopics(topics: List<CachedTopicEntity>)

    @Query("DELETE FROM cached_topics WHERE owner_key_hash = :ownerKeyHash")
    suspend fun deleteTopics(ownerKeyHash: String)

    /**
     * LIMIT applies across all scopes together. With limit 100, if scope "a" holds 120 rows, scope
     * "b" returns nothing. Within a scope rows come newest first, and uuid breaks timestamp
     * ties so the order is stable.
     */
    @Query(
        """
        SELECT * FROM cached_messages
        WHERE owner_key_hash = :ownerKeyHash
          AND length(encrypted_payload) <= :maxEncryptedBytes
        ORDER BY stream_uuid ASC, topic_uuid ASC, created_at_millis DESC, uuid DESC
        LIMIT :limit
        """,
    )
    suspend fun readMessages(
        ownerKeyHash: String,
        limit: Int,
        maxEncryptedBytes: Int,
    ): List<CachedMessageEntity>

    /**
     * Conflicting rows are replaced, so re-inserting a message with the same key overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<CachedMessageEntity>)

    @Query("DELETE FROM cached_messages WHERE owner_key_hash = :ownerKeyHash")
    suspend fun deleteMessages(ownerKeyHash: String)

    /**
     * Topic rows (a non-empty topic_uuid) sort before whole-stream rows, so they are the last to be
     * cut off by the limit.
     */
    @Query(
        """
        SELECT * FROM cached_conversation_pagination
        WHERE owner_key_hash = :ownerKeyHash
          AND length(encrypted_payload) <= :maxEncryptedBytes
        ORDER BY
            CASE WHEN topic_uuid <> '' THEN 0 ELSE 1 END ASC,
            stream_uuid ASC, topic_uuid ASC
        LIMIT :limit
        """,
    )
    /**
     * A NULL topic_uuid makes the comparison with '' yield NULL, which falls to ELSE 1, so such
     * rows sort with the whole-stream rows.
     */
    suspend fun readConversationPagination(
        ownerKeyHash: String,
        limit: Int,
        maxEncryptedBytes: Int,
    ): List<CachedConversationPaginationEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertConversationPagination(pagination: List<CachedConversationPaginationEntity>)

    @Query("DELETE FROM cached_conversation_pagination WHERE owner_key_hash = :ownerKeyHash")
    suspend fun deleteConversationPagination(ownerKeyHash: String)

    /**
     * uuid breaks ties between equal position values, so pages stay stable.
     */
    @Query(
        """
        SELECT * FROM cached_folders
        WHERE owner_key_hash = :ownerKeyHash
          AND length(encrypted_payload) <= :maxEncryptedBytes
        ORDER BY position ASC, uuid ASC
        LIMIT :limit
        """,
    )
    /**
     * Folder pages are ordered by position alone; there is no per-stream grouping.
     */
    suspend fun readFolders(
        ownerKeyHash: String,
        limit: Int,
        maxEncryptedBytes: Int,
    ): List<CachedFolderEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFolders(folders: List<CachedFolderEntity>)

    @Query("DELETE FROM cached_folders WHERE owner_key_hash = :ownerKeyHash")
    suspend fun deleteFolders(ownerKeyHash: String)

    @Query(
        """
        SELECT * FROM cached_users
        WHERE owner_key_hash = :ownerKeyHash
          AND length(encrypted_payload) <= :maxEncryptedBytes
        ORDER BY position ASC
        LIMIT :limit
        """,
    )
    suspend fun readUsers(
        ownerKeyHash: String,
        limit: Int,
        maxEncryptedBytes: Int,
    ): List<CachedUserEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUsers(users: List<CachedUserEntity>)

    @Query("DELETE FROM cached_users WHERE owner_key_hash = :ownerKeyHash")
    suspend fun deleteUsers(ownerKeyHash: String)

    /**
     * Bindings are grouped by stream, like topics, and the limit likewise counts across every
     * stream.
     */
    @Query(
        """
        SELECT * FROM cached_stream_bindings
        WHERE owner_key_hash = :ownerKeyHash
          AND length(encrypted_payload) <= :maxEncryptedBytes
        ORDER BY stream_uuid ASC, position ASC
        LIMIT :limit
        """,
    )
    suspend fun readStreamBindings(
        ownerKeyHash: String,
        limit: Int,
        maxEncryptedBytes: Int,
    ): List<CachedStreamBindingEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStreamBindings(streamBindings: List<CachedStreamBindingEntity>)

    @Query("DELETE FROM cached_stream_bindings WHERE owner_key_hash = :ownerKeyHash")
    suspend fun deleteStreamBindings(ownerKeyHash: String)

    /**
     * Returns null both when no metadata row exists for this kind and when the only one is larger
     * than maxEncryptedBytes.
     */
    @Query(
        """
        SELECT * FROM cached_timelines
        WHERE owner_key_hash = :ownerKeyHash
          AND kind = :kind
          AND length(encrypted_payload) <= :maxEncryptedBytes
        LIMIT 1
        """,
    )
    suspend fun readTimelineMetadata(
        ownerKeyHash: String,
        kind: String,
        maxEncryptedBytes: Int,
    ): CachedTimelineEntity?

    @Query(
        """
        SELECT * FROM cached_timeline_messages
        WHERE owner_key_hash = :ownerKeyHash
          AND kind = :kind
          AND length(encrypted_payload) <= :maxEncryptedBytes
        ORDER BY created_at_millis DESC, uuid DESC
        LIMIT :limit
        """,
    )
    /**
     * Newest messages come first, so a smaller limit keeps the most recent ones. Ties on
     * created_at_millis fall back to uuid descending.
     */
    suspend fun readTimelineMessages(
        ownerKeyHash: String,
        kind: String,
        limit: Int,
        maxEncryptedBytes: Int,
    ): List<CachedTimelineMessageEntity>

    /**
     * Takes one entity, not a list, since each owner and kind has a single metadata row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTimeline(timeline: CachedTimelineEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTimelineMessages(messages: List<CachedTimelineMessageEntity>)

    /**
     * Scoped to one kind, so other timelines of the same account survive.
     */
    @Query(
        """
        DELETE FROM cached_timeline_messages
        WHERE owner_key_hash = :ownerKeyHash
          AND kind = :kind
        """,
    )
    suspend fun deleteTimelineMessages(ownerKeyHash: String, kind: String)

    @Query(
        """
        DELETE FROM cached_timelines
        WHERE owner_key_hash = :ownerKeyHash
          AND kind = :kind
        """,
    )
    suspend fun deleteTimeline(ownerKeyHash: String, kind: String)

    /**
     * Unlike deleteTimelineMessages, this drops every kind for the account; only clearAccount
     * calls it here.
     */
    @Query("DELETE FROM cached_timeline_messages WHERE owner_key_hash = :ownerKeyHash")
    suspend fun deleteAccountTimelineMessages(ownerKeyHash: String)

    @Query("DELETE FROM cached_timelines WHERE owner_key_hash = :ownerKeyHash")
    suspend fun deleteAccountTimelines(ownerKeyHash: String)

    /**
     * All nine deletes run in one transaction, so if any throws, none of the account's rows are
     * removed. Timeline tables are cleared here, which replaceAccount leaves alone.
     */
    @Transaction
    suspend fun clearAccount(ownerKeyHash: String) {
        deleteAccountTimelineMessages(ownerKeyHash)
        deleteAccountTimelines(ownerKeyHash)
        deleteStreamBindings(ownerKeyHash)
        deleteUsers(ownerKeyHash)
        deleteFolders(ownerKeyHash)
        deleteConversationPagination(ownerKeyHash)
        deleteMessages(ownerKeyHash)
        deleteTopics(ownerKeyHash)
        deleteStreams(ownerKeyHash)
    }

    /**
     * Wrapping the seven reads in one transaction means they see the same database state, so a
     * concurrent replaceAccount is never seen half applied. Each table gets its own limit, but
     * they all share one maxEncryptedBytes. Timelines are not included; they are read through
     * readTimeline.
     */
    @Transaction
    suspend fun readAccount(
        ownerKeyHash: String,
        streamLimit: Int,
        topicLimit: Int,
        messageLimit: Int,
        conversationPaginationLimit: Int,
        folderLimit: Int,
        userLimit: Int,
        streamBindingLimit: Int,
        maxEncryptedBytes: Int,
    ): CachedWorkspaceRows {
        val streams = readStreams(
            ownerKeyHash = ownerKeyHash,
            limit = streamLimit,
            maxEncryptedBytes = maxEncryptedBytes,
        )
        val topics = readTopics(
            ownerKeyHash = ownerKeyHash,
            limit = topicLimit,
            maxEncryptedBytes = maxEncryptedBytes,
        )
        val messages = readMessages(
            ownerKeyHash = ownerKeyHash,
            limit = messageLimit,
            maxEncryptedBytes = maxEncryptedBytes,
        )
        val conversationPagination = readConversationPagination(
            ownerKeyHash = ownerKeyHash,
            limit = conversationPaginationLimit,
            maxEncryptedBytes = maxEncryptedBytes,
        )
        val folders = readFolders(
            ownerKeyHash = ownerKeyHash,
            limit = folderLimit,
            maxEncryptedBytes = maxEncryptedBytes,
        )
        val users = readUsers(
            ownerKeyHash = ownerKeyHash,
            limit = userLimit,
            maxEncryptedBytes = maxEncryptedBytes,
        )
        val streamBindings = readStreamBindings(
            ownerKeyHash = ownerKeyHash,
            limit = streamBindingLimit,
            maxEncryptedBytes = maxEncryptedBytes,
        )
        // Each list may be shorter than its limit, or empty, when rows were missing or filtered
        // out by size.
        return CachedWorkspaceRows(
            streams = streams,
            topics = topics,
            messages = messages,
            conversationPagination = conversationPagination,
            folders = folders,
            users = users,
            streamBindings = streamBindings,
        )
    }

    /**
     * Deletes and inserts share one transaction, so readers see either the old snapshot or the new
     * one. ownerKeyHash only scopes the deletes; the inserted entities are written exactly as
     * passed in. Timelines are not affected.
     */
    @Transaction
    suspend fun replaceAccount(
        ownerKeyHash: String,
        streams: List<CachedStreamEntity>,
        topics: List<CachedTopicEntity>,
        messages: List<CachedMessageEntity>,
        conversationPagination: List<CachedConversationPaginationEntity>,
        folders: List<CachedFolderEntity>,
        users: List<CachedUserEntity>,
        streamBindings: List<CachedStreamBindingEntity>,
    ) {
        // Each of the seven workspace tables is emptied for this owner first, so rows absent from
        // the new lists do not linger.
        deleteStreamBindings(ownerKeyHash)
        deleteUsers(ownerKeyHash)
        deleteFolders(ownerKeyHash)
        deleteConversationPagination(ownerKeyHash)
        deleteMessages(ownerKeyHash)
        deleteTopics(ownerKeyHash)
        deleteStreams(ownerKeyHash)
        // An empty list skips the insert call, leaving that table empty for the owner after the
        // delete above.
        if (streams.isNotEmpty()) insertStreams(streams)
        if (topics.isNotEmpty()) insertTopics(topics)
        if (messages.isNotEmpty()) insertMessages(messages)
        if (conversationPagination.isNotEmpty()) insertConversationPagination(conversationPagination)
        if (folders.isNotEmpty()) insertFolders(folders)
        if (users.isNotEmpty()) insertUsers(users)
        if (streamBindings.isNotEmpty()) insertStreamBindings(streamBindings)
    }

    @Transaction
    suspend fun readTimeline(
        ownerKeyHash: String,
        kind: String,
        messageLimit: Int,
        maxEncryptedBytes: Int,
    ): CachedTimelineRows? {
        // The two reads are independent, so the result can hold a null timeline alongside
        // messages. For example, an oversized metadata row can be filtered out while its messages
        // pass the cap.
        val timeline = readTimelineMetadata(ownerKeyHash, kind, maxEncryptedBytes)
        val messages = readTimelineMessages(
            ownerKeyHash = ownerKeyHash,
            kind = kind,
            limit = messageLimit,
            maxEncryptedBytes = maxEncryptedBytes,
        )
        return CachedTimelineRows(
            timeline = timeline,
            messages = messages,
        )
    }

    /**
     * Only this kind is replaced. The messages are deleted before the metadata, then the new
     * metadata is inserted even when messages is empty, leaving a timeline with no messages.
     */
    @Transaction
    suspend fun replaceTimeline(
        ownerKeyHash: String,
        kind: String,
        timeline: CachedTimelineEntity,
        messages: List<CachedTimelineMessageEntity>,
    ) {
        deleteTimelineMessages(ownerKeyHash, kind)
        deleteTimeline(ownerKeyHash, kind)
        insertTimeline(timeline)
        // The guard skips an insert call that would write nothing.
        if (messages.isNotEmpty()) {
            insertTimelineMessages(messages)
        }
    }
}
