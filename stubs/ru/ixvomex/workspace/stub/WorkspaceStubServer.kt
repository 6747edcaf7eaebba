// Stand-in for the workspace server (not the real server): a small Ktor server on 127.0.0.1 that
// serves a StubWorkspace with the paths and JSON shapes that the app's request classes use.
// Tests start it in-process on a free port; main() starts it for a manual run (see README).
package ru.ixvomex.workspace.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.ixvomex.workspace.beta.data.remote.dto.AddFolderItemRequestData
import ru.ixvomex.workspace.beta.data.remote.dto.AddFolderRequestData
import ru.ixvomex.workspace.beta.data.remote.dto.AddStreamMembersRequestData
import ru.ixvomex.workspace.beta.data.remote.dto.AddStreamRequestData
import ru.ixvomex.workspace.beta.data.remote.dto.CreateTopicRequestData
import ru.ixvomex.workspace.beta.data.remote.dto.RenameTopicRequestData
import ru.ixvomex.workspace.beta.data.remote.dto.StreamNotificationsRequestData
import ru.ixvomex.workspace.beta.data.remote.dto.UpdateFolderRequestData
import ru.ixvomex.workspace.beta.data.remote.dto.MessageSortDirection
import ru.ixvomex.workspace.beta.data.MessagesReadPayload
import ru.ixvomex.workspace.beta.data.remote.dto.AddMessageReactionRequestData
import ru.ixvomex.workspace.beta.data.remote.dto.AddMessageReactionResponse
import ru.ixvomex.workspace.beta.data.remote.dto.EditMessageRequestData
import ru.ixvomex.workspace.beta.data.remote.dto.PushDeviceRequestData
import ru.ixvomex.workspace.beta.data.remote.dto.ServerSettingsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UpdateOwnPresenceRequestData
import ru.ixvomex.workspace.beta.data.remote.dto.UploadAttachmentRequestData
import java.util.Base64

/** The close code of a realtime connection whose token is missing or expired. */
const val NOT_AUTHENTICATED_CLOSE_CODE: Short = 4401

/** The body of every error answer. */
@Serializable
data class StubError(val code: String, val message: String)

@Serializable
data class StubLogin(val login: String, val password: String)

@Serializable
data class StubOtp(val challenge: String, val code: String)

/** A sign-in answer: tokens, or `otp_required` with the challenge that the code answers. */
@Serializable
data class StubSignIn(
    @kotlinx.serialization.SerialName("otp_required") val otpRequired: Boolean,
    val challenge: String? = null,
    val tokens: ru.ixvomex.workspace.beta.data.remote.dto.TokenResponseData? = null,
)

@Serializable
data class StubProject(val id: String, val name: String)

/** The body of a message to post. */
@Serializable
data class StubNewMessage(
    @kotlinx.serialization.SerialName("stream_uuid") val streamUuid: String,
    @kotlinx.serialization.SerialName("topic_uuid") val topicUuid: String? = null,
    val content: String,
    @kotlinx.serialization.SerialName("attachment_uuids") val attachmentUuids: List<String> = emptyList(),
)

class WorkspaceStubServer(val workspace: StubWorkspace = StubWorkspace(), private val requestedPort: Int = 0) {
    private var server: EmbeddedServer<*, *>? = null

    /** Every request that reached a path, for tests that count calls: "POST /api/core/v1/iam/token/". */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    var port: Int = 0
        private set

    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): WorkspaceStubServer {
        val started = embeddedServer(CIO, port = requestedPort, host = "127.0.0.1") { module() }.start(wait = false)
        port = runBlocking { started.engine.resolvedConnectors().first().port }
        server = started
        return this
    }

    fun stop() {
        server?.stop(0, 1000)
        server = null
    }

    private val connections = java.util.Collections.synchronizedSet(mutableSetOf<DefaultWebSocketServerSession>())

    /** How often a realtime connection is pinged (0: never); the client answers each ping with a pong. */
    var pingIntervalMillis: Long = 0L

    /** Pongs received, for tests that check the keep-alive. */
    val pongs: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Cuts every realtime connection off, as a lost network would. */
    fun dropConnections() {
        connections.toList().forEach { session -> session.cancel() }
    }

    private fun Application.module() {
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true; encodeDefaults = true })
        }
        install(WebSockets)
        intercept(io.ktor.server.application.ApplicationCallPipeline.Monitoring) {
            requests += "${call.request.local.method.value} ${call.request.local.uri.substringBefore('?')}"
        }
        routing {
            post("/api/core/v1/iam/login/") {
                val body = call.receive<StubLogin>()
                val signIn = workspace.signIn(body.login, body.password)
                    ?: return@post call.respond(HttpStatusCode.Unauthorized, StubError("invalid_credentials", "Wrong login or password"))
                call.respond(StubSignIn(otpRequired = signIn.challenge != null, challenge = signIn.challenge, tokens = signIn.tokens))
            }
            post("/api/core/v1/iam/otp/") {
                val body = call.receive<StubOtp>()
                val tokens = workspace.answerChallenge(body.challenge, body.code)
                    ?: return@post call.respond(HttpStatusCode.BadRequest, StubError("invalid_otp", "Wrong one-time code"))
                call.respond(tokens)
            }
            get("/api/core/v1/iam/projects/") {
                val session = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.let(workspace::session)
                    ?: return@get call.respond(HttpStatusCode.Unauthorized, StubError("not_authenticated", "The access token is missing or expired"))
                call.respond(workspace.projectsOf(session.userUuid).map { (id, name) -> StubProject(id, name) })
            }
            post("/api/core/v1/iam/token/") {
                val form = call.receiveParameters()
                val tokens = form["refresh_token"]?.takeIf { form["grant_type"] == "refresh_token" }
                    ?.let { workspace.refresh(it, form["scope"]) }
                if (tokens == null) {
                    call.respond(HttpStatusCode.BadRequest, StubError("invalid_grant", "The refresh token is not valid"))
                } else {
                    call.respond(tokens)
                }
            }
            route("/api/workspace/v1/push_devices") {
                put("{uuid}") {
                    val session = call.session() ?: return@put
                    val body = call.receive<PushDeviceRequestData>()
                    val publicKey = runCatching { java.util.Base64.getDecoder().decode(body.encryption.publicKey) }.getOrNull()
                    val fields = listOf(body.transport, body.platform, body.registrationToken, body.encryption.keyUuid)
                    if (fields.any { it.isBlank() } || publicKey?.size != 32) {
                        return@put call.respond(HttpStatusCode.BadRequest, StubError("validation", "transport, platform, registration_token and a 32-byte X25519 public key are required"))
                    }
                    val uuid = call.parameters["uuid"]!!
                    val isNew = workspace.pushDevice(uuid) == null
                    val device = workspace.putPushDevice(session, uuid, body)
                        ?: return@put call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such push device"))
                    call.respond(if (isNew) HttpStatusCode.Created else HttpStatusCode.OK, device)
                }
                delete("{uuid}") {
                    val session = call.session() ?: return@delete
                    if (!workspace.deletePushDevice(session, call.parameters["uuid"]!!)) {
                        return@delete call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such push device"))
                    }
                    call.respond(HttpStatusCode.NoContent)
                }
            }
            webSocket("/api/workspace/v1/messenger/realtime/") {
                val session = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.let(workspace::session)
                val projectId = session?.projectId
                if (projectId == null) {
                    close(CloseReason(NOT_AUTHENTICATED_CLOSE_CODE, "not_authenticated"))
                    return@webSocket
                }
                connections += this
                try {
                    // Subscribed before READY, so no event between READY and the first live one is lost.
                    val forwarding = launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) {
                        workspace.events.liveEvents.collect { event ->
                            if (event.projectId == projectId) event.render(session.userUuid)?.let { send(Frame.Text(it.toString())) }
                        }
                    }
                    send(Frame.Text(buildJsonObject {
                        put("type", "ready")
                        put("epoch_generation", workspace.events.epochGeneration)
                        put("epoch_version", workspace.events.currentVersion())
                    }.toString()))
                    val pinging = launch {
                        while (pingIntervalMillis > 0) {
                            kotlinx.coroutines.delay(pingIntervalMillis)
                            send(Frame.Text(buildJsonObject { put("type", "ping"); put("ts", System.currentTimeMillis().toString()) }.toString()))
                        }
                    }
                    for (frame in incoming) {
                        val text = (frame as? Frame.Text)?.readText() ?: continue
                        if (text.contains("\"pong\"")) pongs += text
                    }
                    forwarding.cancel()
                    pinging.cancel()
                } finally {
                    connections -= this
                }
            }
            route("/api/workspace/v1/messenger") {
                get("events/") {
                    val session = call.session() ?: return@get
                    val query = call.request.queryParameters
                    val after = query["after"]?.toIntOrNull()
                    val limit = query["limit"]?.toIntOrNull()
                    val generation = query["epoch_generation"]
                    if (after == null || limit == null || limit !in 1..500 || generation == null) {
                        return@get call.respond(HttpStatusCode.BadRequest, StubError("validation", "epoch_generation, after and limit are required"))
                    }
                    val events = workspace.events.page(generation, after, limit, session.projectId!!, session.userUuid)
                        ?: return@get call.respond(HttpStatusCode.Gone, StubError("cursor_expired", "These events are no longer kept"))
                    call.respond(buildJsonObject { put("events", kotlinx.serialization.json.JsonArray(events)) })
                }
                get("server_settings/") {
                    call.respond(ServerSettingsResponseData(jitsiServerUrl = workspace.jitsiServerUrl))
                }
                get("me/") {
                    val session = call.session() ?: return@get
                    call.respond(workspace.user(session.userUuid)!!)
                }
                get("users/") {
                    val session = call.session() ?: return@get
                    call.respond(workspace.usersOf(session.projectId!!))
                }
                post("users/{uuid}/actions/presence/invoke") {
                    val session = call.session() ?: return@post
                    val userUuid = call.ownUserUuid(session) ?: return@post
                    val body = call.receive<UpdateOwnPresenceRequestData>()
                    if (body.status !in StubWorkspace.PRESENCE_STATUSES) {
                        return@post call.respond(HttpStatusCode.BadRequest, StubError("validation", "Unknown presence status"))
                    }
                    call.respond(workspace.setPresence(userUuid, body.status, body.emoji, body.text)!!)
                }
                post("users/{uuid}/actions/avatar_reset/invoke") {
                    val session = call.session() ?: return@post
                    val userUuid = call.ownUserUuid(session) ?: return@post
                    call.respond(workspace.resetAvatar(userUuid)!!)
                }
                get("streams/") {
                    val session = call.session() ?: return@get
                    call.respond(workspace.streamsOf(session))
                }
                get("stream_topics/") {
                    val session = call.session() ?: return@get
                    val streamUuid = call.request.queryParameters["stream_uuid"]
                        ?: return@get call.respond(HttpStatusCode.BadRequest, StubError("validation", "stream_uuid is required"))
                    call.respond(workspace.topicsOf(session, streamUuid))
                }
                get("stream_bindings/") {
                    val session = call.session() ?: return@get
                    call.respond(workspace.bindingsOf(session, call.request.queryParameters["stream_uuid"]))
                }
                delete("stream_bindings/{uuid}") {
                    val session = call.session() ?: return@delete
                    if (workspace.deleteBinding(session, call.parameters["uuid"]!!)) call.respond(HttpStatusCode.NoContent)
                    else call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such binding"))
                }
                get("messages/") {
                    val session = call.session() ?: return@get
                    val query = call.request.queryParameters
                    val streamUuid = query["stream_uuid"]
                    val limit = query["limit"]?.toIntOrNull()
                    val sort = MessageSortDirection.entries.firstOrNull { it.wireName() == query["sort"] }
                    if (streamUuid == null || limit == null || limit !in 1..500 || sort == null) {
                        return@get call.respond(HttpStatusCode.BadRequest, StubError("validation", "stream_uuid, limit and sort are required"))
                    }
                    if (!workspace.isMember(session.userUuid, streamUuid)) {
                        return@get call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such stream"))
                    }
                    val page = workspace.messagesOf(session, streamUuid, query["topic_uuid"], limit, query["anchor"], sort)
                        ?: return@get call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such anchor message"))
                    call.respond(page)
                }
                get("timelines/{kind}/") {
                    val session = call.session() ?: return@get
                    val query = call.request.queryParameters
                    val limit = query["limit"]?.toIntOrNull()
                    if (limit == null || limit !in 1..500) {
                        return@get call.respond(HttpStatusCode.BadRequest, StubError("validation", "limit is required"))
                    }
                    call.respondOrNotFound(workspace.timeline(session, call.parameters["kind"]!!, query["stream_uuid"], limit, query["page_marker"]))
                }
                post("messages/") {
                    val session = call.session() ?: return@post
                    val body = call.receive<StubNewMessage>()
                    if (!workspace.isMember(session.userUuid, body.streamUuid)) {
                        return@post call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such stream"))
                    }
                    val topicUuid = body.topicUuid ?: workspace.defaultTopicOf(body.streamUuid)!!
                    call.respond(HttpStatusCode.Created, workspace.postMessage(session.userUuid, body.streamUuid, topicUuid, body.content, body.attachmentUuids))
                }
                post("attachments/") {
                    call.session() ?: return@post
                    val body = call.receive<UploadAttachmentRequestData>()
                    val stored = workspace.upload(body.fileName, body.contentType, Base64.getDecoder().decode(body.contentBase64))
                        ?: return@post call.respond(HttpStatusCode.PayloadTooLarge, StubError("too_large", "Файл больше ${workspace.maxAttachmentBytes} байт"))
                    call.respond(HttpStatusCode.Created, stored)
                }
                get("attachments/{uuid}") {
                    call.session() ?: return@get
                    // The bytes as a JSON array, as DownloadAttachmentRequest reads them.
                    call.respondOrNotFound(workspace.fileBytes(call.parameters["uuid"]!!)?.toList())
                }
                get("files/{uuid}/actions/download") {
                    call.session() ?: return@get
                    val (file, bytes) = workspace.file(call.parameters["uuid"]!!)
                        ?: return@get call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such file"))
                    call.respondBytes(bytes, ContentType.parse(file.contentType))
                }
                post("messages/actions/read/invoke") {
                    val session = call.session() ?: return@post
                    workspace.markRead(session.userUuid, call.receive<MessagesReadPayload>().messageUuids)
                    call.respond(HttpStatusCode.NoContent)
                }
                put("messages/{uuid}") {
                    val session = call.session() ?: return@put
                    val uuid = call.parameters["uuid"]!!
                    val edited = workspace.editMessage(session.userUuid, uuid, call.receive<EditMessageRequestData>().content)
                    call.respondOrNotFound(if (edited) workspace.messageFor(session.userUuid, uuid) else null)
                }
                delete("messages/{uuid}") {
                    val session = call.session() ?: return@delete
                    if (workspace.deleteMessage(session.userUuid, call.parameters["uuid"]!!)) call.respond(HttpStatusCode.NoContent)
                    else call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such message of yours"))
                }
                get("message_reactions/") {
                    val session = call.session() ?: return@get
                    call.respond(workspace.reactionsOf(call.request.queryParameters["user_uuid"] ?: session.userUuid))
                }
                post("message_reactions/") {
                    val session = call.session() ?: return@post
                    val body = call.receive<AddMessageReactionRequestData>()
                    val uuid = workspace.addReaction(session.userUuid, body.messageUuid, body.emojiName)
                        ?: return@post call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such message"))
                    call.respond(HttpStatusCode.Created, AddMessageReactionResponse(uuid, body.messageUuid, session.userUuid, body.emojiName))
                }
                delete("message_reactions/{uuid}") {
                    val session = call.session() ?: return@delete
                    if (workspace.removeReaction(session.userUuid, call.parameters["uuid"]!!)) call.respond(HttpStatusCode.NoContent)
                    else call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such reaction of yours"))
                }
                get("folders/") {
                    val session = call.session() ?: return@get
                    call.respond(workspace.foldersOf(session))
                }
                post("folders/") {
                    val session = call.session() ?: return@post
                    call.respond(HttpStatusCode.Created, workspace.addFolder(session.userUuid, call.receive<AddFolderRequestData>().title))
                }
                put("folders/{uuid}") {
                    val session = call.session() ?: return@put
                    val body = call.receive<UpdateFolderRequestData>()
                    call.respondOrNotFound(workspace.updateFolder(session, call.parameters["uuid"]!!, body.title, body.backgroundColorValue))
                }
                delete("folders/{uuid}") {
                    val session = call.session() ?: return@delete
                    call.respondOrNotFound(if (workspace.deleteFolder(session, call.parameters["uuid"]!!)) "" else null)
                }
                get("folder_items/") {
                    val session = call.session() ?: return@get
                    call.respond(workspace.folderItemsOf(session))
                }
                post("folder_items/") {
                    val session = call.session() ?: return@post
                    val body = call.receive<AddFolderItemRequestData>()
                    val item = workspace.addFolderItem(session, body.folderUuid, body.streamUuid)
                        ?: return@post call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such folder or chat"))
                    call.respond(HttpStatusCode.Created, item)
                }
                delete("folder_items/{uuid}") {
                    val session = call.session() ?: return@delete
                    call.respondOrNotFound(if (workspace.deleteFolderItem(session, call.parameters["uuid"]!!)) "" else null)
                }
                post("folder_items/{uuid}/actions/{action}/invoke") {
                    val session = call.session() ?: return@post
                    val pinned = when (call.parameters["action"]) {
                        "pin" -> true
                        "unpin" -> false
                        else -> return@post call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such action"))
                    }
                    call.respondOrNotFound(workspace.setFolderItemPinned(session, call.parameters["uuid"]!!, pinned)?.let { "" })
                }
                post("streams/") {
                    val session = call.session() ?: return@post
                    val body = call.receive<AddStreamRequestData>()
                    if (body.name.isBlank()) return@post call.respond(HttpStatusCode.BadRequest, StubError("validation", "name is required"))
                    val directUserUuid = body.directUserUuid
                    if (directUserUuid != null && workspace.usersOf(session.projectId!!).none { it.uuid == directUserUuid }) {
                        return@post call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such user"))
                    }
                    val members = listOfNotNull(session.userUuid, directUserUuid)
                    val stream = workspace.addStream(session.projectId!!, body.name, members, body.description, body.inviteOnly == true, directUserUuid != null)
                    call.respond(HttpStatusCode.Created, stream)
                }
                post("streams/{uuid}/actions/{action}/invoke") {
                    val session = call.session() ?: return@post
                    val streamUuid = call.parameters["uuid"]!!
                    when (call.parameters["action"]) {
                        "add_users" -> call.respondOrNotFound(workspace.addMembers(session, streamUuid, call.receive<AddStreamMembersRequestData>().member))
                        "read" -> call.respondOrNotFound(workspace.markStreamRead(session, streamUuid))
                        "notifications" -> call.respondOrNotFound(
                            workspace.setStreamNotifications(session, streamUuid, call.receive<StreamNotificationsRequestData>().notificationMode)
                        )
                        else -> call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such action"))
                    }
                }
                post("stream_topics/") {
                    val session = call.session() ?: return@post
                    val body = call.receive<CreateTopicRequestData>()
                    if (!workspace.isMember(session.userUuid, body.stream) || body.name.isBlank()) {
                        return@post call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such stream"))
                    }
                    call.respond(HttpStatusCode.Created, workspace.addTopic(body.stream, body.name))
                }
                put("stream_topics/{uuid}") {
                    val session = call.session() ?: return@put
                    val topicUuid = call.parameters["uuid"]!!
                    val name = call.receive<RenameTopicRequestData>().name
                    call.respondOrNotFound(workspace.topicFor(session, topicUuid)?.let { workspace.renameTopic(topicUuid, name) }?.let { workspace.topicFor(session, topicUuid) })
                }
                delete("stream_topics/{uuid}") {
                    val session = call.session() ?: return@delete
                    call.respondOrNotFound(if (workspace.deleteTopic(session, call.parameters["uuid"]!!)) "" else null)
                }
                post("stream_topics/{uuid}/actions/{action}/invoke") {
                    val session = call.session() ?: return@post
                    val topicUuid = call.parameters["uuid"]!!
                    when (call.parameters["action"]) {
                        "read" -> call.respondOrNotFound(workspace.markTopicRead(session, topicUuid))
                        "toggle_done" -> call.respondOrNotFound(workspace.toggleTopicDone(session, topicUuid))
                        "notifications" -> call.respondOrNotFound(
                            workspace.setTopicNotifications(session, topicUuid, call.receive<StreamNotificationsRequestData>().notificationMode)
                        )
                        else -> call.respond(HttpStatusCode.NotFound, StubError("not_found", "No such action"))
                    }
                }
            }
            externalIntegrationRoutes(workspace)
            draftRoutes(workspace)
        }
    }

    /** Answers the value, or 404 when it is null (unknown or not the caller's). */
    private suspend inline fun <reified T : Any> ApplicationCall.respondOrNotFound(value: T?) {
        if (value == null) respond(HttpStatusCode.NotFound, StubError("not_found", "Not found")) else respond(value)
    }

    /** The caller's session from its Bearer token; answers 401 and gives null when there is none. */
    private suspend fun ApplicationCall.session(): StubWorkspace.Session? {
        val token = request.headers["Authorization"]?.removePrefix("Bearer ")
        val session = token?.let(workspace::session)
        when {
            session == null -> respond(HttpStatusCode.Unauthorized, StubError("not_authenticated", "The access token is missing or expired"))
            session.projectId == null -> respond(HttpStatusCode.Forbidden, StubError("project_required", "The token is not for a project"))
            else -> return session
        }
        return null
    }

    /**
     * The `{uuid}` of the path when it is the caller's own user; answers 404 for a user the caller
     * can't see and 403 for another user, and gives null then.
     */
    private suspend fun ApplicationCall.ownUserUuid(session: StubWorkspace.Session): String? {
        val userUuid = parameters["uuid"]
        return when {
            userUuid == session.userUuid -> userUuid
            workspace.usersOf(session.projectId!!).none { it.uuid == userUuid } -> {
                respond(HttpStatusCode.NotFound, StubError("not_found", "No such user"))
                null
            }
            else -> {
                respond(HttpStatusCode.Forbidden, StubError("forbidden", "Only the own user can be changed"))
                null
            }
        }
    }

    private fun MessageSortDirection.wireName() = if (this == MessageSortDirection.ASCENDING) "asc" else "desc"
}

/** Starts the stand-in with a demo project for a manual run: `main [port]`. */
fun main(args: Array<String>) {
    val workspace = StubWorkspace()
    val project = workspace.addProject("Demo")
    val alice = workspace.addUser("alice", projectIds = listOf(project), fullName = "Alice Demo", email = "alice@example.test")
    val bob = workspace.addUser("bob", projectIds = listOf(project), fullName = "Bob Demo")
    val stream = workspace.addStream(project, "general", listOf(alice.uuid, bob.uuid))
    workspace.postMessage(bob.uuid, stream.uuid, stream.defaultTopicUuid!!, "Welcome to the demo workspace")
    val server = WorkspaceStubServer(workspace, args.firstOrNull()?.toInt() ?: 8080)
    server.pingIntervalMillis = 15_000L
    server.start()
    val tokens = workspace.issueTokens(alice.uuid, project)
    println("Stand-in workspace server on ${server.baseUrl}; alice's access token: ${tokens.accessToken}")
    Thread.currentThread().join()
}
