// Stand-in for the workspace server's data (not the real server): projects, users with passwords
// and one-time codes, tokens, streams, topics, messages, stream bindings, folders and push
// devices, starred and pinned messages, uploaded files, kept in memory. WorkspaceStubServer serves it over HTTP; tests also seed and inspect it directly.
package ru.ixvomex.workspace.stub

import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HpkePublicKey
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.crypto.tink.util.Bytes
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import ru.ixvomex.workspace.beta.data.remote.dto.FolderItemResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.FolderResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.MessagePayload
import ru.ixvomex.workspace.beta.data.remote.dto.MessageReaction
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.MessageSortDirection
import ru.ixvomex.workspace.beta.data.remote.dto.MessageTimelinePage
import ru.ixvomex.workspace.beta.data.remote.dto.PushDeviceRequestData
import ru.ixvomex.workspace.beta.data.remote.dto.PushDeviceResponse
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.StreamBindingResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.TokenResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.modules.chatdialog.WorkspaceAttachment

private val eventJson = Json

class StubWorkspace(var clock: () -> Long = System::currentTimeMillis) {
    /** A token's holder; a token from sign-in has no project until it is traded for one (scope). */
    class Session(val userUuid: String, val projectId: String?, val expiresAtMillis: Long)

    /** What a sign-in answers: tokens, or a one-time code challenge to answer first. */
    class SignIn(val tokens: TokenResponseData?, val challenge: String?)

    private class Account(var user: UserResponseData, val password: String, val otpCode: String?, val projectIds: MutableSet<String>)
    private class StreamRecord(val projectId: String, var stream: Stream, val inviteOnly: Boolean = false)
    private class TopicRecord(var topic: TopicsResponseData)
    private class MessageRecord(
        val uuid: String,
        val createdAtMillis: Long,
        val streamUuid: String,
        val topicUuid: String,
        val authorUuid: String,
        var content: String,
        val readBy: MutableSet<String>,
        val reactions: MutableList<Reaction> = mutableListOf(),
        val attachments: List<WorkspaceAttachment> = emptyList(),
    )
    private class Reaction(val uuid: String, val userUuid: String, val emojiName: String)

    /** The realtime events of every change below. */
    val events = StubEventLog()
    val externals = StubExternalIntegrations()
    val drafts = StubDrafts()

    companion object {
        /** The presence statuses that a user can set. */
        val PRESENCE_STATUSES = setOf("active", "away", "busy", "offline")
    }

    var accessTokenLifetimeMillis: Long = 15 * 60 * 1000L
    var jitsiServerUrl: String? = null

    private val projects = linkedMapOf<String, String>()
    private val accounts = linkedMapOf<String, Account>()
    private val accessTokens = mutableMapOf<String, Session>()
    private val refreshTokens = mutableMapOf<String, Pair<String, String?>>()
    private val challenges = mutableMapOf<String, String>()
    private val streams = linkedMapOf<String, StreamRecord>()
    private val topics = linkedMapOf<String, TopicRecord>()
    private val messages = mutableListOf<MessageRecord>()
    private val bindings = linkedMapOf<String, StreamBindingResponseData>()
    private val folders = linkedMapOf<String, Pair<String, FolderResponseData>>()
    private val pushDevices = linkedMapOf<String, PushDeviceResponse>()
    private var lastMessageMillis = 0L
    private val files = mutableMapOf<String, Pair<WorkspaceAttachment, ByteArray>>()

    /** Uploads above this size are refused. */
    var maxAttachmentBytes: Int = 10 * 1024 * 1024

    /** Stores an uploaded file; null when it is too large. */
    @Synchronized
    fun upload(fileName: String, contentType: String, bytes: ByteArray): WorkspaceAttachment? {
        if (bytes.size > maxAttachmentBytes) return null
        val attachment = WorkspaceAttachment(UUID.randomUUID().toString(), fileName, bytes.size.toLong(), contentType)
        files[attachment.uuid] = attachment to bytes
        return attachment
    }

    fun fileBytes(attachmentUuid: String): ByteArray? = file(attachmentUuid)?.second

    /** A stored file with its bytes; null when there is none. */
    @Synchronized
    fun file(uuid: String): Pair<WorkspaceAttachment, ByteArray>? = files[uuid]

    @Synchronized
    fun addProject(name: String): String = UUID.randomUUID().toString().also { projects[it] = name }

    fun projectName(projectId: String): String? = projects[projectId]

    @Synchronized
    fun addUser(
        username: String,
        password: String = "secret",
        projectIds: Collection<String>,
        fullName: String? = null,
        email: String? = null,
        otpCode: String? = null,
        avatar: String? = null,
    ): UserResponseData {
        val user = UserResponseData(uuid = UUID.randomUUID().toString(), username = username, email = email, avatar = avatar, fullName = fullName, status = "active")
        accounts[user.uuid] = Account(user, password, otpCode, projectIds.toMutableSet())
        return user
    }

    @Synchronized
    fun user(userUuid: String): UserResponseData? = accounts[userUuid]?.user

    @Synchronized
    fun usersOf(projectId: String): List<UserResponseData> =
        accounts.values.filter { projectId in it.projectIds }.map { it.user }

    /** Sets the user's presence; a blank emoji or text is none. Null when there is no such user. */
    @Synchronized
    fun setPresence(userUuid: String, status: String, emoji: String?, text: String?): UserResponseData? {
        val account = accounts[userUuid] ?: return null
        account.user = account.user.copy(
            status = status,
            statusEmoji = emoji?.takeIf { it.isNotBlank() },
            statusText = text?.takeIf { it.isNotBlank() },
        )
        return account.user
    }

    /** Drops the user's own avatar; null when there is no such user. */
    @Synchronized
    fun resetAvatar(userUuid: String): UserResponseData? {
        val account = accounts[userUuid] ?: return null
        account.user = account.user.copy(avatar = null)
        return account.user
    }

    /** Null for a wrong login or password. */
    @Synchronized
    fun signIn(login: String, password: String): SignIn? {
        val account = accounts.values.firstOrNull { it.user.username == login || it.user.email == login } ?: return null
        if (account.password != password) return null
        if (account.otpCode == null) return SignIn(issueTokens(account.user.uuid, null), null)
        val challenge = UUID.randomUUID().toString()
        challenges[challenge] = account.user.uuid
        return SignIn(null, challenge)
    }

    /** Tokens for a right code; a wrong one leaves the challenge open. Null when it is wrong. */
    @Synchronized
    fun answerChallenge(challenge: String, code: String): TokenResponseData? {
        val userUuid = challenges[challenge] ?: return null
        if (accounts[userUuid]?.otpCode != code) return null
        challenges.remove(challenge)
        return issueTokens(userUuid, null)
    }

    @Synchronized
    fun projectsOf(userUuid: String): List<Pair<String, String>> =
        accounts[userUuid]?.projectIds.orEmpty().mapNotNull { id -> projects[id]?.let { id to it } }

    @Synchronized
    fun issueTokens(userUuid: String, projectId: String?): TokenResponseData {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Session(userUuid, projectId, clock() + accessTokenLifetimeMillis)
        refreshTokens[refresh] = userUuid to projectId
        return TokenResponseData(accessToken = access, refreshToken = refresh, expiresIn = accessTokenLifetimeMillis / 1000)
    }

    /**
     * A new token pair for a valid refresh token, which is used up; a [scope] names the project
     * the new tokens are for. Null when the token is unknown or the user is not in that project.
     */
    @Synchronized
    fun refresh(refreshToken: String, scope: String? = null): TokenResponseData? {
        val (userUuid, projectId) = refreshTokens[refreshToken] ?: return null
        val newProjectId = scope ?: projectId
        if (newProjectId != null && newProjectId !in accounts[userUuid]?.projectIds.orEmpty()) return null
        refreshTokens.remove(refreshToken)
        return issueTokens(userUuid, newProjectId)
    }

    @Synchronized
    fun session(accessToken: String): Session? = accessTokens[accessToken]?.takeIf { it.expiresAtMillis > clock() }

    @Synchronized
    fun expireAccessTokens() {
        accessTokens.replaceAll { _, session -> Session(session.userUuid, session.projectId, clock()) }
    }

    @Synchronized
    fun revokeRefreshTokens(userUuid: String) {
        refreshTokens.values.removeAll { it.first == userUuid }
    }

    /**
     * Creates a stream with its default topic, each member bound to it. A channel that is neither
     * invite-only nor direct is visible to everyone in the project, who can join it.
     */
    @Synchronized
    fun addStream(
        projectId: String,
        name: String,
        memberUuids: Collection<String>,
        description: String = "",
        inviteOnly: Boolean = false,
        direct: Boolean = false,
    ): Stream {
        val streamUuid = UUID.randomUUID().toString()
        val topic = TopicsResponseData(uuid = UUID.randomUUID().toString(), streamUuid = streamUuid, name = "general", isDefault = true)
        topics[topic.uuid] = TopicRecord(topic)
        val stream = Stream(uuid = streamUuid, name = name, description = description, defaultTopicUuid = topic.uuid, isDirect = direct)
        streams[streamUuid] = StreamRecord(projectId, stream, inviteOnly || direct)
        memberUuids.forEach { bind(streamUuid, it) }
        events.append(projectId, "stream.created") { viewer ->
            mapOf("stream" to eventJson.encodeToJsonElement(Stream.serializer(), stream)).takeIf { isMember(viewer, streamUuid) }
        }
        return stream
    }

    @Synchronized
    fun bind(streamUuid: String, userUuid: String): StreamBindingResponseData {
        val binding = StreamBindingResponseData(uuid = UUID.randomUUID().toString(), streamUuid = streamUuid, userUuid = userUuid, role = "member")
        bindings[binding.uuid] = binding
        return binding
    }

    @Synchronized
    fun addTopic(streamUuid: String, name: String): TopicsResponseData {
        val topic = TopicsResponseData(uuid = UUID.randomUUID().toString(), streamUuid = streamUuid, name = name)
        topics[topic.uuid] = TopicRecord(topic)
        topicEvent(topic, "topic.created")
        return topic
    }

    /** Null for an unknown topic. */
    @Synchronized
    fun renameTopic(topicUuid: String, name: String): TopicsResponseData? {
        val record = topics[topicUuid] ?: return null
        record.topic = record.topic.copy(name = name)
        topicEvent(record.topic, "topic.updated")
        return record.topic
    }

    private fun topicEvent(topic: TopicsResponseData, type: String) {
        events.append(projectOf(topic.streamUuid), type) { viewer ->
            mapOf("topic" to eventJson.encodeToJsonElement(TopicsResponseData.serializer(), topic)).takeIf { isMember(viewer, topic.streamUuid) }
        }
    }

    @Synchronized
    fun isMember(userUuid: String, streamUuid: String): Boolean =
        bindings.values.any { it.streamUuid == streamUuid && it.userUuid == userUuid }

    @Synchronized
    fun streamsOf(viewer: Session): List<Stream> = streams.values
        .filter { it.projectId == viewer.projectId && (!it.inviteOnly || isMember(viewer.userUuid, it.stream.uuid)) }
        .map { it.stream.copy(lastMessage = lastMessage(viewer.userUuid, it.stream.uuid, null), notificationMode = notificationModes[viewer.userUuid to it.stream.uuid]) }

    @Synchronized
    fun topicsOf(viewer: Session, streamUuid: String): List<TopicsResponseData> = topics.values
        .map { it.topic }
        .filter { it.streamUuid == streamUuid && isMember(viewer.userUuid, streamUuid) }
        .map { topic ->
            topic.copy(
                unreadCount = messages.count { it.topicUuid == topic.uuid && viewer.userUuid !in it.readBy },
                lastMessage = lastMessage(viewer.userUuid, streamUuid, topic.uuid),
            )
        }

    @Synchronized
    fun bindingsOf(viewer: Session, streamUuid: String?): List<StreamBindingResponseData> {
        val visible = streamsOf(viewer).map { it.uuid }.toSet()
        return bindings.values.filter { it.streamUuid in visible && (streamUuid == null || it.streamUuid == streamUuid) }
    }

    @Synchronized
    fun postMessage(authorUuid: String, streamUuid: String, topicUuid: String, content: String, attachmentUuids: List<String> = emptyList()): MessageResponse {
        // Strictly increasing times keep the order of messages posted within one millisecond.
        lastMessageMillis = maxOf(clock(), lastMessageMillis + 1)
        val record = MessageRecord(UUID.randomUUID().toString(), lastMessageMillis, streamUuid, topicUuid, authorUuid, content, mutableSetOf(authorUuid), attachments = attachmentUuids.mapNotNull { files[it]?.first })
        messages += record
        messageEvent(record, "message.created")
        return record.viewedBy(authorUuid)
    }

    /** Only the author edits; false for anyone else or an unknown message. */
    @Synchronized
    fun editMessage(userUuid: String, messageUuid: String, content: String): Boolean {
        val record = messages.firstOrNull { it.uuid == messageUuid && it.authorUuid == userUuid } ?: return false
        record.content = content
        messageEvent(record, "message.updated")
        return true
    }

    /** Only the author deletes; false for anyone else or an unknown message. */
    @Synchronized
    fun deleteMessage(userUuid: String, messageUuid: String): Boolean {
        val record = messages.firstOrNull { it.uuid == messageUuid && it.authorUuid == userUuid } ?: return false
        messages -= record
        events.append(projectOf(record.streamUuid), "message.deleted") { viewer ->
            mapOf("uuid" to JsonPrimitive(record.uuid)).takeIf { isMember(viewer, record.streamUuid) }
        }
        return true
    }

    /** Marks messages read for [userUuid]; the event goes to that user only. */
    @Synchronized
    fun markRead(userUuid: String, messageUuids: Collection<String>) {
        val read = messages.filter { it.uuid in messageUuids && isMember(userUuid, it.streamUuid) && it.readBy.add(userUuid) }
        read.groupBy { projectOf(it.streamUuid) }.forEach { (projectId, records) ->
            events.append(projectId, "messages.read") { viewer ->
                mapOf("message_uuids" to JsonArray(records.map { JsonPrimitive(it.uuid) })).takeIf { viewer == userUuid }
            }
        }
    }

    /** Null when the message is unknown or not in a stream of the user. */
    @Synchronized
    fun addReaction(userUuid: String, messageUuid: String, emojiName: String): String? {
        val record = messages.firstOrNull { it.uuid == messageUuid && isMember(userUuid, it.streamUuid) } ?: return null
        val reaction = Reaction(UUID.randomUUID().toString(), userUuid, emojiName)
        record.reactions += reaction
        reactionEvent(record, reaction, "reaction.created")
        return reaction.uuid
    }

    /** The reactions that [userUuid] gave. */
    @Synchronized
    fun reactionsOf(userUuid: String): List<MessageReaction> = messages.flatMap { record ->
        record.reactions.filter { it.userUuid == userUuid }.map { MessageReaction(it.uuid, it.userUuid, it.emojiName, record.uuid) }
    }

    /** The message as [viewerUuid] sees it; null when unknown. */
    @Synchronized
    fun messageFor(viewerUuid: String, messageUuid: String): MessageResponse? =
        messages.firstOrNull { it.uuid == messageUuid }?.viewedBy(viewerUuid)

    @Synchronized
    fun defaultTopicOf(streamUuid: String): String? = streams[streamUuid]?.stream?.defaultTopicUuid

    /** Only the reaction's user removes it; false otherwise. */
    @Synchronized
    fun removeReaction(userUuid: String, reactionUuid: String): Boolean {
        val record = messages.firstOrNull { message -> message.reactions.any { it.uuid == reactionUuid && it.userUuid == userUuid } } ?: return false
        val reaction = record.reactions.first { it.uuid == reactionUuid }
        record.reactions -= reaction
        reactionEvent(record, reaction, "reaction.deleted")
        return true
    }

    private fun projectOf(streamUuid: String): String = streams.getValue(streamUuid).projectId

    private fun messageEvent(record: MessageRecord, type: String) {
        events.append(projectOf(record.streamUuid), type) { viewer ->
            mapOf("message" to eventJson.encodeToJsonElement(MessageResponse.serializer(), record.viewedBy(viewer)))
                .takeIf { isMember(viewer, record.streamUuid) }
        }
    }

    /** The event carries how many reactions of that emoji the message has after the change. */
    private fun reactionEvent(record: MessageRecord, reaction: Reaction, type: String) {
        val count = record.reactions.count { it.emojiName == reaction.emojiName }
        events.append(projectOf(record.streamUuid), type) { viewer ->
            mapOf(
                "uuid" to JsonPrimitive(reaction.uuid),
                "user_uuid" to JsonPrimitive(reaction.userUuid),
                "message_uuid" to JsonPrimitive(record.uuid),
                "emoji_name" to JsonPrimitive(reaction.emojiName),
                "count" to JsonPrimitive(count),
            ).takeIf { isMember(viewer, record.streamUuid) }
        }
    }

    /**
     * Up to [limit] messages of the stream (or topic): without an anchor the newest (DESCENDING) or
     * the oldest (ASCENDING); with one, those older (DESCENDING) or newer (ASCENDING) than it.
     * Null when the anchor is not a message of that conversation.
     */
    @Synchronized
    fun messagesOf(viewer: Session, streamUuid: String, topicUuid: String?, limit: Int, anchor: String?, sort: MessageSortDirection): List<MessageResponse>? {
        val conversation = messages.filter { it.streamUuid == streamUuid && (topicUuid == null || it.topicUuid == topicUuid) }
        val anchorIndex = anchor?.let { uuid -> conversation.indexOfFirst { it.uuid == uuid }.takeIf { it >= 0 } ?: return null }
        val page = when (sort) {
            MessageSortDirection.DESCENDING -> conversation.subList(0, anchorIndex ?: conversation.size).asReversed().take(limit)
            MessageSortDirection.ASCENDING -> conversation.drop(anchorIndex?.plus(1) ?: 0).take(limit)
        }
        return page.map { it.viewedBy(viewer.userUuid) }
    }

    /**
     * Binds users to a stream the viewer can see and tells the stream's members; null when the
     * viewer can't see it. A user already bound is left as is.
     */
    @Synchronized
    fun addMembers(viewer: Session, streamUuid: String, userUuids: Collection<String>): List<StreamBindingResponseData>? {
        val record = streams[streamUuid]?.takeIf { it.projectId == viewer.projectId && (!it.inviteOnly || isMember(viewer.userUuid, streamUuid)) } ?: return null
        val added = userUuids.distinct().filter { !isMember(it, streamUuid) }.map { bind(streamUuid, it) }
        if (added.isNotEmpty()) streamEvent(record.stream, "stream.updated")
        return added
    }

    private fun streamEvent(stream: Stream, type: String) {
        events.append(projectOf(stream.uuid), type) { viewer ->
            mapOf("stream" to eventJson.encodeToJsonElement(Stream.serializer(), stream)).takeIf { isMember(viewer, stream.uuid) }
        }
    }

    /** Marks every message of a stream read for the viewer; null unless the viewer is a member. */
    @Synchronized
    fun markStreamRead(viewer: Session, streamUuid: String): Stream? {
        if (!isMember(viewer.userUuid, streamUuid)) return null
        markRead(viewer.userUuid, messages.filter { it.streamUuid == streamUuid }.map { it.uuid })
        return streamsOf(viewer).firstOrNull { it.uuid == streamUuid }
    }

    /** Removes a binding of a stream the viewer belongs to and tells the stream's members; false when there is none. */
    @Synchronized
    fun deleteBinding(viewer: Session, bindingUuid: String): Boolean {
        val binding = bindings[bindingUuid] ?: return false
        val record = streams[binding.streamUuid]?.takeIf { it.projectId == viewer.projectId && isMember(viewer.userUuid, binding.streamUuid) } ?: return false
        bindings.remove(bindingUuid)
        streamEvent(record.stream, "stream.updated")
        return true
    }

    /** The notification mode of each (user, stream or topic uuid). */
    private val notificationModes = mutableMapOf<Pair<String, String>, String>()

    fun notificationMode(userUuid: String, targetUuid: String): String? = notificationModes[userUuid to targetUuid]

    /** Sets the viewer's notification mode for a stream; null unless the viewer is a member. */
    @Synchronized
    fun setStreamNotifications(viewer: Session, streamUuid: String, mode: String): Stream? {
        if (!isMember(viewer.userUuid, streamUuid)) return null
        notificationModes[viewer.userUuid to streamUuid] = mode
        return streamsOf(viewer).firstOrNull { it.uuid == streamUuid }
    }

    /** The topic as the viewer sees it; null when unknown or not in a stream of the viewer. */
    @Synchronized
    fun topicFor(viewer: Session, topicUuid: String): TopicsResponseData? {
        val topic = topics[topicUuid]?.topic ?: return null
        return topicsOf(viewer, topic.streamUuid).firstOrNull { it.uuid == topicUuid }
    }

    /** Removes a topic and its messages; false for an unknown topic or one the viewer can't see. */
    @Synchronized
    fun deleteTopic(viewer: Session, topicUuid: String): Boolean {
        if (topicFor(viewer, topicUuid) == null) return false
        topics.remove(topicUuid)
        messages.removeAll { it.topicUuid == topicUuid }
        return true
    }

    @Synchronized
    fun markTopicRead(viewer: Session, topicUuid: String): TopicsResponseData? {
        val topic = topicFor(viewer, topicUuid) ?: return null
        markRead(viewer.userUuid, messages.filter { it.topicUuid == topic.uuid }.map { it.uuid })
        return topicFor(viewer, topicUuid)
    }

    @Synchronized
    fun toggleTopicDone(viewer: Session, topicUuid: String): TopicsResponseData? {
        topicFor(viewer, topicUuid) ?: return null
        val record = topics.getValue(topicUuid)
        record.topic = record.topic.copy(isDone = !record.topic.isDone)
        topicEvent(record.topic, "topic.updated")
        return topicFor(viewer, topicUuid)
    }

    @Synchronized
    fun setTopicNotifications(viewer: Session, topicUuid: String, mode: String): TopicsResponseData? {
        val topic = topicFor(viewer, topicUuid) ?: return null
        notificationModes[viewer.userUuid to topicUuid] = mode
        return topic
    }

    @Synchronized
    fun foldersOf(viewer: Session): List<FolderResponseData> =
        folders.values.filter { it.first == viewer.userUuid }.map { it.second }

    @Synchronized
    fun addFolder(ownerUuid: String, title: String): FolderResponseData {
        val folder = FolderResponseData(uuid = UUID.randomUUID().toString(), title = title)
        folders[folder.uuid] = ownerUuid to folder
        return folder
    }

    /** Null unless the folder is the viewer's. */
    @Synchronized
    fun updateFolder(viewer: Session, folderUuid: String, title: String, backgroundColorValue: Long?): FolderResponseData? {
        val (owner, folder) = folders[folderUuid]?.takeIf { it.first == viewer.userUuid } ?: return null
        val updated = folder.copy(title = title, backgroundColorValue = backgroundColorValue)
        folders[folderUuid] = owner to updated
        return updated
    }

    /** Deletes the viewer's folder with its items; false when it is not the viewer's. */
    @Synchronized
    fun deleteFolder(viewer: Session, folderUuid: String): Boolean {
        if (folders[folderUuid]?.first != viewer.userUuid) return false
        folders.remove(folderUuid)
        folderItems.values.removeAll { it.folderUuid == folderUuid }
        return true
    }

    private val folderItems = linkedMapOf<String, FolderItemResponseData>()

    @Synchronized
    fun folderItemsOf(viewer: Session): List<FolderItemResponseData> =
        folderItems.values.filter { folders[it.folderUuid]?.first == viewer.userUuid }

    /** Puts a chat of the viewer into the viewer's folder, once; null otherwise. */
    @Synchronized
    fun addFolderItem(viewer: Session, folderUuid: String, streamUuid: String): FolderItemResponseData? {
        if (folders[folderUuid]?.first != viewer.userUuid || !isMember(viewer.userUuid, streamUuid)) return null
        folderItems.values.firstOrNull { it.folderUuid == folderUuid && it.streamUuid == streamUuid }?.let { return it }
        val item = FolderItemResponseData(uuid = UUID.randomUUID().toString(), folderUuid = folderUuid, streamUuid = streamUuid)
        folderItems[item.uuid] = item
        return item
    }

    @Synchronized
    fun deleteFolderItem(viewer: Session, itemUuid: String): Boolean {
        val item = folderItems[itemUuid]?.takeIf { folders[it.folderUuid]?.first == viewer.userUuid } ?: return false
        folderItems.remove(item.uuid)
        return true
    }

    @Synchronized
    fun setFolderItemPinned(viewer: Session, itemUuid: String, pinned: Boolean): FolderItemResponseData? {
        val item = folderItems[itemUuid]?.takeIf { folders[it.folderUuid]?.first == viewer.userUuid } ?: return null
        return item.copy(isPinned = pinned).also { folderItems[itemUuid] = it }
    }

    /**
     * Creates the viewer's push device [uuid] or replaces its token and key. Null when that uuid
     * is a device of another user or project.
     */
    @Synchronized
    internal fun putPushDevice(viewer: Session, uuid: String, data: PushDeviceRequestData): PushDeviceResponse? {
        val existing = pushDevices[uuid]
        if (existing != null && (existing.userUuid != viewer.userUuid || existing.projectId != viewer.projectId)) return null
        val now = Instant.ofEpochMilli(clock()).atOffset(ZoneOffset.UTC).toString()
        val device = PushDeviceResponse(
            uuid = uuid,
            projectId = viewer.projectId!!,
            userUuid = viewer.userUuid,
            transport = data.transport,
            platform = data.platform,
            registrationToken = data.registrationToken,
            encryption = data.encryption,
            createdAt = existing?.createdAt ?: now,
            updatedAt = now,
        )
        pushDevices[uuid] = device
        return device
    }

    /** False when the viewer has no push device [uuid]. */
    @Synchronized
    fun deletePushDevice(viewer: Session, uuid: String): Boolean {
        val device = pushDevices[uuid] ?: return false
        if (device.userUuid != viewer.userUuid || device.projectId != viewer.projectId) return false
        pushDevices.remove(uuid)
        return true
    }

    @Synchronized
    internal fun pushDevice(uuid: String): PushDeviceResponse? = pushDevices[uuid]

    /**
     * The data of a push to device [uuid], as the push transport delivers it: `key_uuid` and
     * `payload`, the [payload] text sealed for the device's key (HPKE X25519, HKDF-SHA256,
     * AES-256-GCM, the key uuid as info) in Base64. Null when there is no such device.
     */
    @Synchronized
    fun sealedPush(uuid: String, payload: String): Map<String, String>? {
        val encryption = pushDevices[uuid]?.encryption ?: return null
        HybridConfig.register()
        val parameters = HpkeParameters.builder()
            .setVariant(HpkeParameters.Variant.NO_PREFIX)
            .setKemId(HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256)
            .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
            .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
            .build()
        val key = HpkePublicKey.create(parameters, Bytes.copyFrom(Base64.getDecoder().decode(encryption.publicKey)), null)
        val sealed = KeysetHandle.newBuilder()
            .addEntry(KeysetHandle.importKey(key).withRandomId().makePrimary())
            .build()
            .getPrimitive(RegistryConfiguration.get(), HybridEncrypt::class.java)
            .encrypt(payload.toByteArray(Charsets.UTF_8), encryption.keyUuid.toByteArray(Charsets.UTF_8))
        return mapOf("key_uuid" to encryption.keyUuid, "payload" to Base64.getEncoder().encodeToString(sealed))
    }

    /** Starred messages of each user: (user uuid, message uuid). */
    private val starred = mutableSetOf<Pair<String, String>>()

    /** Pinned messages; a pin is seen by every member of the message's stream. */
    private val pinned = mutableSetOf<String>()

    @Synchronized
    fun star(userUuid: String, messageUuid: String) {
        starred += userUuid to messageUuid
    }

    @Synchronized
    fun pin(messageUuid: String) {
        pinned += messageUuid
    }

    /**
     * A page of a timeline of the viewer's streams, oldest first: "feed" (every message), "starred"
     * (the viewer's stars), "pinned", "mentions" (messages naming `@username`) or "stream" (one
     * stream). The page marker is the uuid of the oldest message of the page after it. Null for an
     * unknown kind or marker, or a stream the viewer is not in.
     */
    @Synchronized
    fun timeline(viewer: Session, kind: String, streamUuid: String?, limit: Int, pageMarker: String?): MessageTimelinePage? {
        val username = accounts[viewer.userUuid]?.user?.username
        val visible = messages.filter { isMember(viewer.userUuid, it.streamUuid) }
        val matching = when (kind) {
            "feed" -> visible
            "starred" -> visible.filter { (viewer.userUuid to it.uuid) in starred }
            "pinned" -> visible.filter { it.uuid in pinned }
            "mentions" -> visible.filter { it.content.contains("@$username") }
            "stream" -> if (streamUuid != null && isMember(viewer.userUuid, streamUuid)) visible.filter { it.streamUuid == streamUuid } else return null
            else -> return null
        }
        val end = pageMarker?.let { marker -> matching.indexOfFirst { it.uuid == marker }.takeIf { it >= 0 } ?: return null } ?: matching.size
        val page = matching.subList(maxOf(0, end - limit), end)
        return MessageTimelinePage(page.map { it.viewedBy(viewer.userUuid) }, page.firstOrNull()?.uuid?.takeIf { end - limit > 0 })
    }

    private fun lastMessage(viewerUuid: String, streamUuid: String, topicUuid: String?): MessageResponse? =
        messages.lastOrNull { it.streamUuid == streamUuid && (topicUuid == null || it.topicUuid == topicUuid) }?.viewedBy(viewerUuid)

    private fun MessageRecord.viewedBy(viewerUuid: String) = MessageResponse(
        uuid = uuid,
        createdAt = Instant.ofEpochMilli(createdAtMillis).atOffset(ZoneOffset.UTC).toString(),
        streamUuid = streamUuid,
        topicUuid = topicUuid,
        authorUuid = authorUuid,
        isOwn = authorUuid == viewerUuid,
        read = viewerUuid in readBy,
        payload = MessagePayload(content, attachments),
        reactions = reactions.groupingBy { it.emojiName }.eachCount(),
        reactionUsers = reactions.groupBy({ it.emojiName }, { it.userUuid }),
    )
}
