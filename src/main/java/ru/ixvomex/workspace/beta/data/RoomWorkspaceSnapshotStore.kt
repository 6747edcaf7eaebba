package ru.ixvomex.workspace.beta.data

import android.content.Context
import androidx.room.Room
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import ru.ixvomex.workspace.beta.data.remote.dto.FolderResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.StreamBindingResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import java.security.GeneralSecurityException
import java.time.OffsetDateTime

// Limits of the cache; writes and the reads in RoomWorkspaceSnapshotStoreRead and
// RoomWorkspaceSnapshotStoreReadTimeline use the same ones, so a read never cuts what a write kept.
internal const val MAX_STREAMS = 1000
internal const val MAX_TOPICS = 10000
internal const val MAX_MESSAGES = 5000
internal const val MAX_CONVERSATIONS = 100
internal const val MAX_FOLDERS = 500
internal const val MAX_USERS = 10000
internal const val MAX_STREAM_BINDINGS = 50000
internal const val MAX_TIMELINE_MESSAGES = 500
internal const val MAX_ENCRYPTED_BYTES = 1052672

private const val ASSOCIATED_DATA_DOMAIN = "workspace_snapshot_v1"
private const val TIMELINE_ROW = "timeline"

private val snapshotJson = Json { ignoreUnknownKeys = true }

/**
 * The encrypted payload of a conversation's header row: its pagination state and a summary of its
 * message rows, so a conversation whose rows were cut is left out rather than read half. A null
 * messageCount means the snapshot held pagination state but no message list for it.
 */
@Serializable
private data class CachedConversationHeader(
    val pagination: ConversationPaginationState? = null,
    val messageCount: Int? = null,
    val firstMessageUuid: String = "",
    val lastMessageUuid: String = "",
)

/**
 * The offline cache of each account's workspace (streams, topics, conversations, folders, users,
 * stream bindings) and of its timelines, in Room. Rows are keyed by the SHA-256 of the owner key;
 * each payload is encrypted with [cipher] under associated data naming the owner, the row kind and
 * the row's key columns, so a row moved to another account or key no longer decrypts. A snapshot
 * or timeline with a row that does not decrypt reads as null.
 */
class RoomWorkspaceSnapshotStore internal constructor(
    database: WorkspaceSnapshotDatabase,
    private val cipher: WorkspaceSnapshotCipher,
    internal val clockMillis: () -> Long = systemClock,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    internal val dao: WorkspaceSnapshotDao = database.snapshotDao()

    /** Serializes reads, writes and clears of this store. */
    internal val mutationMutex = Mutex()

    /** The account's snapshot, or null when nothing readable is cached. */
    suspend fun read(ownerKey: String): WorkspaceSnapshot? = withContext(ioDispatcher, readWork(ownerKey))

    /** Replaces the account's snapshot; its timelines are kept. */
    suspend fun write(ownerKey: String, snapshot: WorkspaceSnapshot) =
        withContext(ioDispatcher) { writeGuarded(ownerKey, snapshot) }

    /** One [update] at a time, so a change made from a stored snapshot does not drop another's. */
    private val updateMutex = Mutex()

    /** Writes [change] of the account's stored snapshot (an empty one when none is readable). */
    suspend fun update(ownerKey: String, change: (WorkspaceSnapshot) -> WorkspaceSnapshot) = updateMutex.withLock {
        write(ownerKey, change(runCatching { read(ownerKey) }.getOrNull() ?: WorkspaceSnapshot()))
    }

    /** The account's timeline of [kind], or null when nothing readable is cached. */
    suspend fun readTimeline(ownerKey: String, kind: WorkspaceTimelineKind): WorkspaceTimelineSnapshot? =
        withContext(ioDispatcher) { readTimelineGuarded(ownerKey, kind) }

    /** Replaces the account's timeline of [kind]. */
    suspend fun writeTimeline(ownerKey: String, kind: WorkspaceTimelineKind, snapshot: WorkspaceTimelineSnapshot) =
        withContext(ioDispatcher) { writeTimelineGuarded(ownerKey, kind, snapshot) }

    /** Removes every row of the account, snapshot and timelines. */
    suspend fun clearAccount(ownerKey: String) = withContext(ioDispatcher, clearAccountWork(ownerKey))

    internal fun ownerKeyHash(ownerKey: String): String = workspaceStorageKey(ownerKey)

    /**
     * Encrypts [snapshot] into rows within the write-side limits. Items beyond a limit, or whose
     * row would exceed MAX_ENCRYPTED_BYTES, are left out; a conversation is kept whole or not at
     * all, newest first. Empty topic lists leave no rows.
     */
    internal fun encodeSnapshot(
        accountKeyHash: String,
        snapshot: WorkspaceSnapshot,
        encodedAtMillis: Long,
        ownerKey: String,
    ): CachedWorkspaceRows {
        val streams = snapshot.streams.distinctBy(streamUuid).take(MAX_STREAMS).mapIndexedNotNull { position, stream ->
            seal(Stream.serializer(), stream, ownerKey, SnapshotRowKind.STREAM, stream.uuid, "$position")
                ?.let { CachedStreamEntity(accountKeyHash, stream.uuid, position, it, encodedAtMillis) }
        }
        val topics = snapshot.topicsByStream.entries.sortedBy { it.key }
            .flatMap { (stream, topics) -> topics.distinctBy(topicUuid).mapIndexed { position, topic -> Triple(stream, position, topic) } }
            .distinctBy { it.third.uuid }
            .take(MAX_TOPICS)
            .mapNotNull { (stream, position, topic) ->
                seal(TopicsResponseData.serializer(), topic, ownerKey, SnapshotRowKind.TOPIC, stream, topic.uuid, "$position")
                    ?.let { CachedTopicEntity(accountKeyHash, topic.uuid, stream, position, it, encodedAtMillis) }
            }
        val messages = mutableListOf<CachedMessageEntity>()
        val headers = mutableListOf<CachedConversationPaginationEntity>()
        for (conversation in selectConversations(snapshot)) {
            val rows = conversation.messages.mapIndexed { position, message ->
                val payload = seal(
                    MessageResponse.serializer(), message, ownerKey, SnapshotRowKind.MESSAGE,
                    conversation.streamUuid, conversation.topicUuid, message.uuid, "$position",
                ) ?: return@mapIndexed null
                val createdAtMillis = createdAtMillis(message)
                CachedMessageEntity(
                    accountKeyHash, message.uuid, conversation.streamUuid, conversation.topicUuid, position,
                    createdAtMillis, createdAtMillis, payload, encodedAtMillis,
                )
            }
            val key = conversationKey(conversation.streamUuid, conversation.topicUuid)
            val header = CachedConversationHeader(
                pagination = snapshot.paginationByConversation[key],
                messageCount = if (key in snapshot.messagesByConversation) conversation.messages.size else null,
                firstMessageUuid = conversation.sourceFirstMessageUuid,
                lastMessageUuid = conversation.sourceLastMessageUuid,
            )
            val headerPayload = seal(
                CachedConversationHeader.serializer(), header, ownerKey, SnapshotRowKind.CONVERSATION_PAGINATION,
                conversation.streamUuid, conversation.topicUuid,
            )
            if (headerPayload == null || rows.any { it == null }) continue
            messages += rows.filterNotNull()
            headers += CachedConversationPaginationEntity(
                accountKeyHash, conversation.streamUuid, conversation.topicUuid, headerPayload, encodedAtMillis,
            )
        }
        val folders = snapshot.folders.distinctBy(folderUuid).take(MAX_FOLDERS).mapIndexedNotNull { position, folder ->
            seal(FolderResponseData.serializer(), folder, ownerKey, SnapshotRowKind.FOLDER, folder.uuid, "$position")
                ?.let { CachedFolderEntity(accountKeyHash, folder.uuid, position, it, encodedAtMillis) }
        }
        val users = snapshot.users.filter(isValidCachedUserReference).distinctBy(userUuid).take(MAX_USERS)
            .mapIndexedNotNull { position, user ->
                seal(UserResponseData.serializer(), user, ownerKey, SnapshotRowKind.USER, user.uuid, "$position")
                    ?.let { CachedUserEntity(accountKeyHash, user.uuid, position, it, encodedAtMillis) }
            }
        val streamBindings = snapshot.streamBindings.distinctBy(streamBindingUuid).take(MAX_STREAM_BINDINGS)
            .mapIndexedNotNull { position, binding ->
                seal(
                    StreamBindingResponseData.serializer(), binding, ownerKey, SnapshotRowKind.STREAM_BINDING,
                    binding.streamUuid, binding.uuid, "$position",
                )?.let { CachedStreamBindingEntity(accountKeyHash, binding.uuid, binding.streamUuid, position, it, encodedAtMillis) }
            }
        return CachedWorkspaceRows(streams, topics, messages, headers, folders, users, streamBindings)
    }

    /**
     * The snapshot held by [rows], or null when there are none or one of them does not decrypt
     * or decode. A conversation whose message rows do not match its header is left out.
     */
    internal fun decodeRows(ownerKey: String, rows: CachedWorkspaceRows): WorkspaceSnapshot? {
        if (rows.isEmpty()) return null
        return try {
            val messagesByConversation = mutableMapOf<String, List<MessageResponse>>()
            val paginationByConversation = mutableMapOf<String, ConversationPaginationState>()
            val messageRows = rows.messages.groupBy { it.streamUuid to it.topicUuid }
            for (row in rows.conversationPagination) {
                val header = open(
                    CachedConversationHeader.serializer(), row.encryptedPayload, ownerKey,
                    SnapshotRowKind.CONVERSATION_PAGINATION, row.streamUuid, row.topicUuid,
                )
                val key = conversationKey(row.streamUuid, row.topicUuid)
                if (header.messageCount != null) {
                    val conversationRows = messageRows[row.streamUuid to row.topicUuid].orEmpty().sortedWith(positionAscending)
                    if (conversationRows.size != header.messageCount) continue
                    val messages = conversationRows.map {
                        open(
                            MessageResponse.serializer(), it.encryptedPayload, ownerKey, SnapshotRowKind.MESSAGE,
                            it.streamUuid, it.topicUuid, it.uuid, "${it.position}",
                        )
                    }
                    if (messages.firstOrNull()?.uuid.orEmpty() != header.firstMessageUuid ||
                        messages.lastOrNull()?.uuid.orEmpty() != header.lastMessageUuid
                    ) {
                        continue
                    }
                    messagesByConversation[key] = messages
                }
                header.pagination?.let { paginationByConversation[key] = it }
            }
            WorkspaceSnapshot(
                streams = rows.streams.map {
                    open(Stream.serializer(), it.encryptedPayload, ownerKey, SnapshotRowKind.STREAM, it.uuid, "${it.position}")
                },
                topicsByStream = rows.topics.groupBy(CachedTopicEntity::streamUuid) {
                    open(
                        TopicsResponseData.serializer(), it.encryptedPayload, ownerKey, SnapshotRowKind.TOPIC,
                        it.streamUuid, it.uuid, "${it.position}",
                    )
                },
                messagesByConversation = messagesByConversation,
                paginationByConversation = paginationByConversation,
                folders = rows.folders.map {
                    open(FolderResponseData.serializer(), it.encryptedPayload, ownerKey, SnapshotRowKind.FOLDER, it.uuid, "${it.position}")
                },
                users = rows.users.map {
                    open(UserResponseData.serializer(), it.encryptedPayload, ownerKey, SnapshotRowKind.USER, it.uuid, "${it.position}")
                },
                streamBindings = rows.streamBindings.sortedBy { it.position }.map {
                    open(
                        StreamBindingResponseData.serializer(), it.encryptedPayload, ownerKey, SnapshotRowKind.STREAM_BINDING,
                        it.streamUuid, it.uuid, "${it.position}",
                    )
                },
            )
        } catch (e: GeneralSecurityException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Encrypts the timeline as its longest prefix that fits: at most MAX_TIMELINE_MESSAGES
     * messages, stopping before the first whose row would exceed MAX_ENCRYPTED_BYTES. A cut
     * timeline drops its nextPageMarker, which points past the messages left out.
     */
    internal fun encodeTimeline(
        accountKeyHash: String,
        kind: WorkspaceTimelineKind,
        snapshot: WorkspaceTimelineSnapshot,
        encodedAtMillis: Long,
        ownerKey: String,
    ): EncodedTimelineRows {
        val source = snapshot.messages.distinctBy(timelineMessageUuid)
        val rows = mutableListOf<CachedTimelineMessageEntity>()
        val kept = mutableListOf<MessageResponse>()
        for ((position, message) in source.take(MAX_TIMELINE_MESSAGES).withIndex()) {
            val payload = seal(
                MessageResponse.serializer(), message, ownerKey, TIMELINE_ROW, kind.wireValue,
                TimelineRowKind.MESSAGE.wireValue, message.uuid, "$position",
            ) ?: break
            val createdAtMillis = createdAtMillis(message)
            rows += CachedTimelineMessageEntity(
                accountKeyHash, kind.wireValue, message.uuid, message.streamUuid, message.topicUuid, position,
                createdAtMillis, createdAtMillis, payload, encodedAtMillis,
            )
            kept += message
        }
        val metadata = CachedTimelineMetadata(
            kind = kind.wireValue,
            messageCount = kept.size,
            firstMessageUuid = kept.firstOrNull()?.uuid,
            lastMessageUuid = kept.lastOrNull()?.uuid,
            nextPageMarker = snapshot.nextPageMarker.takeIf { kept.size == source.size },
        )
        val metadataPayload = cipher.encrypt(
            snapshotJson.encodeToString(CachedTimelineMetadata.serializer(), metadata).encodeToByteArray(),
            associatedData(ownerKey, TIMELINE_ROW, kind.wireValue, TimelineRowKind.METADATA.wireValue),
        )
        return EncodedTimelineRows(
            timeline = CachedTimelineEntity(accountKeyHash, kind.wireValue, metadataPayload, encodedAtMillis),
            messages = rows,
        )
    }

    /**
     * The timeline held by [rows], or null when it has no state row, a row does not decrypt or
     * decode, or the message rows do not match the state row (some were cut or lost).
     */
    internal fun decodeTimelineRows(
        ownerKey: String,
        kind: WorkspaceTimelineKind,
        rows: CachedTimelineRows?,
    ): WorkspaceTimelineSnapshot? {
        val timeline = rows?.timeline ?: return null
        return try {
            val metadata = open(
                CachedTimelineMetadata.serializer(), timeline.encryptedPayload, ownerKey, TIMELINE_ROW, kind.wireValue,
                TimelineRowKind.METADATA.wireValue,
            )
            val messageRows = rows.messages.sortedBy { it.position }
            if (metadata.kind != kind.wireValue || messageRows.size != metadata.messageCount) return null
            val messages = messageRows.map {
                open(
                    MessageResponse.serializer(), it.encryptedPayload, ownerKey, TIMELINE_ROW, kind.wireValue,
                    TimelineRowKind.MESSAGE.wireValue, it.uuid, "${it.position}",
                )
            }
            if (messages.firstOrNull()?.uuid != metadata.firstMessageUuid || messages.lastOrNull()?.uuid != metadata.lastMessageUuid) {
                return null
            }
            WorkspaceTimelineSnapshot(messages = messages, nextPageMarker = metadata.nextPageMarker)
        } catch (e: GeneralSecurityException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * The conversations to cache, newest first: at most MAX_CONVERSATIONS, together holding at most
     * MAX_MESSAGES messages. Keys that are not a conversationKey are skipped.
     */
    private fun selectConversations(snapshot: WorkspaceSnapshot): List<CachedConversation> {
        val candidates = (snapshot.messagesByConversation.keys + snapshot.paginationByConversation.keys).mapNotNull { key ->
            val (stream, topic) = conversationScope(key) ?: return@mapNotNull null
            val messages = snapshot.messagesByConversation[key].orEmpty().distinctBy(selectedConversationMessageUuid)
            CachedConversation(
                streamUuid = stream,
                topicUuid = topic,
                messages = messages,
                sourceFirstMessageUuid = messages.firstOrNull()?.uuid.orEmpty(),
                sourceLastMessageUuid = messages.lastOrNull()?.uuid.orEmpty(),
                newestMessageMillis = messages.maxOfOrNull(::createdAtMillis) ?: Long.MIN_VALUE,
            )
        }
        var messageBudget = MAX_MESSAGES
        return candidates.sortedWith(newestMessageDescending)
            .filter { conversation ->
                (conversation.messages.size <= messageBudget).also { fits ->
                    if (fits) messageBudget -= conversation.messages.size
                }
            }
            .take(MAX_CONVERSATIONS)
    }

    /** The encrypted payload of [value], or null when it would exceed MAX_ENCRYPTED_BYTES. */
    private fun <T> seal(serializer: SerializationStrategy<T>, value: T, ownerKey: String, vararg rowKey: String): ByteArray? {
        val plaintext = snapshotJson.encodeToString(serializer, value).encodeToByteArray()
        return cipher.encrypt(plaintext, associatedData(ownerKey, *rowKey)).takeIf { it.size <= MAX_ENCRYPTED_BYTES }
    }

    private fun <T> seal(
        serializer: SerializationStrategy<T>,
        value: T,
        ownerKey: String,
        kind: SnapshotRowKind,
        vararg rowKey: String,
    ): ByteArray? = seal(serializer, value, ownerKey, kind.wireValue, *rowKey)

    private fun <T> open(serializer: DeserializationStrategy<T>, payload: ByteArray, ownerKey: String, vararg rowKey: String): T {
        val plaintext = cipher.decrypt(payload, associatedData(ownerKey, *rowKey))
        return snapshotJson.decodeFromString(serializer, plaintext.decodeToString())
    }

    private fun <T> open(
        serializer: DeserializationStrategy<T>,
        payload: ByteArray,
        ownerKey: String,
        kind: SnapshotRowKind,
        vararg rowKey: String,
    ): T = open(serializer, payload, ownerKey, kind.wireValue, *rowKey)

    companion object {
        /** One database file holds the rows of every account. */
        internal const val DATABASE_NAME = "workspace_snapshot.db"

        fun create(context: Context): RoomWorkspaceSnapshotStore {
            val appContext = context.applicationContext
            val database = Room.databaseBuilder(appContext, WorkspaceSnapshotDatabase::class.java, DATABASE_NAME)
                // A cache: a schema change drops the rows rather than migrating them.
                .fallbackToDestructiveMigration(dropAllTables = true)
                .build()
            return RoomWorkspaceSnapshotStore(database, TinkWorkspaceSnapshotCipher(appContext))
        }
    }
}

/**
 * Associated data binding a payload to its owner and its row: every part is length-prefixed, so
 * no two different part lists give the same bytes.
 */
private fun associatedData(ownerKey: String, vararg rowKey: String): ByteArray =
    (listOf(ASSOCIATED_DATA_DOMAIN, ownerKey) + rowKey).joinToString("") { "${it.length}:$it" }.encodeToByteArray()

/** Milliseconds of the message's ISO-8601 createdAt; 0 when it does not parse. */
private fun createdAtMillis(message: MessageResponse): Long =
    runCatching { OffsetDateTime.parse(message.createdAt).toInstant().toEpochMilli() }.getOrDefault(0L)

private fun CachedWorkspaceRows.isEmpty(): Boolean =
    streams.isEmpty() && topics.isEmpty() && messages.isEmpty() && conversationPagination.isEmpty() &&
        folders.isEmpty() && users.isEmpty() && streamBindings.isEmpty()
