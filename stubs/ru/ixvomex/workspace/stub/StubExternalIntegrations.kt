// Stand-in for the workspace server's external (Zulip) integrations: accounts, their chats,
// operations, bridge instances and the provider policy and health, kept in memory. It talks to no
// Zulip server: tests add the chats, failed operations and bridge instances that one would bring.
package ru.ixvomex.workspace.stub

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountSelectionMode
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountSettingsResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstanceResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalChatResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalHistoryDepth
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalOperationResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalProviderHealthResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalProviderLimits
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalProviderPolicyResponse

/** The external-integrations data of a [StubWorkspace]; every method is synchronized. */
class StubExternalIntegrations {
    private class AccountRecord(
        val uuid: String,
        val ownerUuid: String,
        var serverUrl: String,
        var email: String,
        var apiKey: String?,
        var selectionMode: ExternalAccountSelectionMode,
        var historyDepth: ExternalHistoryDepth,
        var defaultProjectId: String,
        var revision: Int = 1,
    )
    private class ChatRecord(val uuid: String, val accountUuid: String, val name: String, var projectId: String? = null, var revision: Int = 1)
    private class OperationRecord(val uuid: String, val accountUuid: String, var status: String, val retryRequiresConfirmation: Boolean, val error: String?)
    private class BridgeRecord(val uuid: String, var status: String, var revision: Int = 1)

    /** Users (by uuid) who administer the provider; tests add them. */
    val providerAdmins: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    private val accounts = linkedMapOf<String, AccountRecord>()
    private val chats = linkedMapOf<String, ChatRecord>()
    private val operations = linkedMapOf<String, OperationRecord>()
    private val bridges = linkedMapOf<String, BridgeRecord>()
    private var policyEnabled = true
    private var limits = ExternalProviderLimits(maxAccountsPerUser = 5, maxSelectedChatsPerAccount = 50)
    private var customCa: List<String>? = null
    private var suspended = false
    private var policyRevision = 1

    /** A chat that the Zulip server of the account would list. */
    @Synchronized
    fun addChat(accountUuid: String, name: String): String =
        UUID.randomUUID().toString().also { chats[it] = ChatRecord(it, accountUuid, name) }

    /** An operation that failed on its way to Zulip. */
    @Synchronized
    fun addFailedOperation(accountUuid: String, error: String, retryRequiresConfirmation: Boolean = false): String =
        UUID.randomUUID().toString().also { operations[it] = OperationRecord(it, accountUuid, "failed", retryRequiresConfirmation, error) }

    @Synchronized
    fun addBridgeInstance(status: String): String = UUID.randomUUID().toString().also { bridges[it] = BridgeRecord(it, status) }

    /** Another client's change of the account, which makes entity tags read before it stale. */
    @Synchronized
    fun touchAccount(accountUuid: String) {
        accounts[accountUuid]?.let { it.revision++ }
    }

    @Synchronized
    fun operationStatus(operationUuid: String): String? = operations[operationUuid]?.status

    @Synchronized
    fun isAdmin(userUuid: String): Boolean = userUuid in providerAdmins

    /** Owners may use the provider while it is enabled and not suspended. */
    @Synchronized
    fun ownersAllowed(): Boolean = policyEnabled && !suspended

    @Synchronized
    fun accountsOf(ownerUuid: String): List<ExternalAccountResponse> =
        accounts.values.filter { it.ownerUuid == ownerUuid }.map { it.response() }

    @Synchronized
    fun account(ownerUuid: String, uuid: String): Pair<ExternalAccountResponse, String>? =
        accounts[uuid]?.takeIf { it.ownerUuid == ownerUuid }?.let { it.response() to it.tag() }

    /** The new account, or the refusal: a taken uuid, the account limit or invalid settings. */
    @Synchronized
    fun createAccount(ownerUuid: String, uuid: String, settings: JsonObject): Result<AccountRecordView> {
        if (accounts.containsKey(uuid)) return Result.failure(StubRefusal(HttpStatusCode.Conflict, "exists", "The account exists"))
        if (accounts.values.count { it.ownerUuid == ownerUuid } >= limits.maxAccountsPerUser) {
            return Result.failure(StubRefusal(HttpStatusCode.UnprocessableEntity, "limit_reached", "Too many accounts"))
        }
        val (serverUrl, email, apiKey) = credentials(settings) ?: return invalid("server_url, email and api_key are required")
        if (settings.string("kind") != "zulip") return invalid("kind must be zulip")
        val mode = settings.enum(ExternalAccountSelectionMode.serializer(), "project_selection_mode") ?: return invalid("project_selection_mode")
        val depth = settings.enum(ExternalHistoryDepth.serializer(), "history_depth") ?: return invalid("history_depth")
        val project = settings.string("default_project_id") ?: return invalid("default_project_id")
        val record = AccountRecord(uuid, ownerUuid, serverUrl, email, apiKey, mode, depth, project)
        accounts[uuid] = record
        return Result.success(record.view())
    }

    @Synchronized
    fun updateAccount(ownerUuid: String, uuid: String, ifMatch: String?, settings: JsonObject): Result<AccountRecordView> {
        val record = ownedAccount(ownerUuid, uuid) ?: return notFound()
        checkTag(record.tag(), ifMatch)?.let { return Result.failure(it) }
        if (settings.string("provider") != "zulip") return invalid("provider must be zulip")
        record.selectionMode = settings.enum(ExternalAccountSelectionMode.serializer(), "project_selection_mode") ?: return invalid("project_selection_mode")
        record.historyDepth = settings.enum(ExternalHistoryDepth.serializer(), "history_depth") ?: return invalid("history_depth")
        record.defaultProjectId = settings.string("default_project_id") ?: return invalid("default_project_id")
        record.revision++
        return Result.success(record.view())
    }

    /** New credentials (settings non-null) or none (a disconnect). */
    @Synchronized
    fun setCredentials(ownerUuid: String, uuid: String, ifMatch: String?, settings: JsonObject?): Result<AccountRecordView> {
        val record = ownedAccount(ownerUuid, uuid) ?: return notFound()
        checkTag(record.tag(), ifMatch)?.let { return Result.failure(it) }
        if (settings == null) {
            record.apiKey = null
        } else {
            val (serverUrl, email, apiKey) = credentials(settings) ?: return invalid("server_url, email and api_key are required")
            record.serverUrl = serverUrl
            record.email = email
            record.apiKey = apiKey
        }
        record.revision++
        return Result.success(record.view())
    }

    @Synchronized
    fun deleteAccount(ownerUuid: String, uuid: String): Boolean {
        ownedAccount(ownerUuid, uuid) ?: return false
        accounts.remove(uuid)
        chats.values.removeAll { it.accountUuid == uuid }
        operations.values.removeAll { it.accountUuid == uuid }
        return true
    }

    @Synchronized
    fun chatsOf(ownerUuid: String, accountUuid: String): List<ExternalChatResponse>? =
        ownedAccount(ownerUuid, accountUuid)?.let { account -> chats.values.filter { it.accountUuid == account.uuid }.map { it.response() } }

    @Synchronized
    fun chat(ownerUuid: String, uuid: String): Pair<ExternalChatResponse, String>? = ownedChat(ownerUuid, uuid)?.let { it.response() to it.tag() }

    /** select, deselect or move; only a move is conditional (ifMatch). */
    @Synchronized
    fun assignChat(ownerUuid: String, uuid: String, action: String, projectId: String?, ifMatch: String?): Result<Pair<ExternalChatResponse, String>> {
        val chat = ownedChat(ownerUuid, uuid) ?: return notFound()
        val account = accounts.getValue(chat.accountUuid)
        when (action) {
            "select" -> {
                if (projectId == null) return invalid("project_id is required")
                if (account.selectionMode == ExternalAccountSelectionMode.ALL) return invalid("All chats of this account are bridged")
                if (chat.projectId != null && chat.projectId != projectId) return invalid("The chat is selected into another project; move it")
                val selected = chats.values.count { it.accountUuid == account.uuid && it.projectId != null && it.uuid != chat.uuid }
                if (selected >= limits.maxSelectedChatsPerAccount) return invalid("Too many selected chats")
                chat.projectId = projectId
            }
            "deselect" -> chat.projectId = null
            "move" -> {
                if (projectId == null) return invalid("project_id is required")
                checkTag(chat.tag(), ifMatch)?.let { return Result.failure(it) }
                if (chat.projectId == null) return invalid("Only a selected chat can be moved")
                chat.projectId = projectId
            }
            else -> return notFound()
        }
        chat.revision++
        return Result.success(chat.response() to chat.tag())
    }

    @Synchronized
    fun operationsOf(ownerUuid: String): List<ExternalOperationResponse> =
        operations.values.filter { accounts[it.accountUuid]?.ownerUuid == ownerUuid }.map { it.response() }

    @Synchronized
    fun retryOperation(ownerUuid: String, uuid: String, confirmDuplicateRisk: Boolean): Result<ExternalOperationResponse> {
        val operation = operations[uuid]?.takeIf { accounts[it.accountUuid]?.ownerUuid == ownerUuid } ?: return notFound()
        if (operation.status != "failed") return invalid("Only a failed operation can be retried")
        if (operation.retryRequiresConfirmation && !confirmDuplicateRisk) return invalid("The retry may duplicate a message; confirm it")
        operation.status = "pending"
        return Result.success(operation.response())
    }

    @Synchronized
    fun discardOperation(ownerUuid: String, uuid: String): Boolean {
        operations[uuid]?.takeIf { accounts[it.accountUuid]?.ownerUuid == ownerUuid } ?: return false
        operations.remove(uuid)
        return true
    }

    @Synchronized
    fun bridgeInstances(): List<ExternalBridgeInstanceResponse> = bridges.values.map { it.response() }

    /** pause: running → paused; resume: paused or failed → running; restart: any → running. */
    @Synchronized
    fun changeBridge(uuid: String, action: String): Result<ExternalBridgeInstanceResponse> {
        val bridge = bridges[uuid] ?: return notFound()
        bridge.status = when {
            action == "pause" && bridge.status == "running" -> "paused"
            action == "resume" && (bridge.status == "paused" || bridge.status == "failed") -> "running"
            action == "restart" -> "running"
            action in setOf("pause", "resume") -> return invalid("Cannot $action a ${bridge.status} instance")
            else -> return notFound()
        }
        bridge.revision++
        return Result.success(bridge.response())
    }

    @Synchronized
    fun policy(): Pair<ExternalProviderPolicyResponse, String> = policyResponse()

    @Synchronized
    fun updatePolicy(ifMatch: String?, settings: JsonObject): Result<Pair<ExternalProviderPolicyResponse, String>> {
        checkTag(policyTag(), ifMatch)?.let { return Result.failure(it) }
        val enabled = settings["enabled"]?.jsonPrimitive?.booleanOrNull ?: return invalid("enabled is required")
        val limitsObject = settings["limits"] as? JsonObject ?: return invalid("limits are required")
        val maxAccounts = limitsObject["max_accounts_per_user"]?.jsonPrimitive?.intOrNull
        val maxChats = limitsObject["max_selected_chats_per_account"]?.jsonPrimitive?.intOrNull
        if (maxAccounts == null || maxChats == null || maxAccounts < 1 || maxChats < 1) return invalid("limits must be positive")
        if (!settings.containsKey("custom_ca")) return invalid("custom_ca is required (null removes it)")
        val ca = settings["custom_ca"]
        customCa = if (ca == null || ca is JsonNull) null else ca.jsonObject["certificates_pem"]?.jsonArray?.map { it.jsonPrimitive.content }
        policyEnabled = enabled
        limits = ExternalProviderLimits(maxAccounts, maxChats)
        policyRevision++
        return Result.success(policyResponse())
    }

    @Synchronized
    fun setSuspended(action: String): Result<Pair<ExternalProviderPolicyResponse, String>> {
        suspended = when (action) {
            "suspend" -> true
            "resume" -> false
            else -> return notFound()
        }
        policyRevision++
        return Result.success(policyResponse())
    }

    @Synchronized
    fun health(): ExternalProviderHealthResponse =
        ExternalProviderHealthResponse(provider = "zulip", status = if (suspended) "suspended" else if (!policyEnabled) "disabled" else "ok")

    /** An account as answered, with its entity tag. */
    class AccountRecordView(val response: ExternalAccountResponse, val tag: String)

    private fun AccountRecord.response() = ExternalAccountResponse(
        uuid = uuid,
        settings = ExternalAccountSettingsResponse(serverUrl, selectionMode, email, historyDepth, defaultProjectId),
        status = if (apiKey == null) "disconnected" else "connected",
    )
    private fun AccountRecord.tag() = "\"account-$uuid-$revision\""
    private fun AccountRecord.view() = AccountRecordView(response(), tag())
    private fun ChatRecord.response() = ExternalChatResponse(uuid = uuid, name = name, projectId = projectId)
    private fun ChatRecord.tag() = "\"chat-$uuid-$revision\""
    private fun OperationRecord.response() = ExternalOperationResponse(uuid, accountUuid, retryRequiresConfirmation, status, error)
    private fun BridgeRecord.response() = ExternalBridgeInstanceResponse(uuid, status, revision)
    private fun policyTag() = "\"policy-zulip-$policyRevision\""
    private fun policyResponse() = ExternalProviderPolicyResponse("zulip", policyEnabled, limits) to policyTag()

    private fun ownedAccount(ownerUuid: String, uuid: String) = accounts[uuid]?.takeIf { it.ownerUuid == ownerUuid }
    private fun ownedChat(ownerUuid: String, uuid: String) = chats[uuid]?.takeIf { accounts[it.accountUuid]?.ownerUuid == ownerUuid }

    /** 428 without If-Match, 412 for a stale one, null when it matches. */
    private fun checkTag(current: String, ifMatch: String?): StubRefusal? = when (ifMatch) {
        null -> StubRefusal(HttpStatusCode.PreconditionRequired, "precondition_required", "If-Match is required")
        current -> null
        else -> StubRefusal(HttpStatusCode.PreconditionFailed, "stale_entity_tag", "The resource changed since it was read")
    }

    private fun credentials(settings: JsonObject): Triple<String, String, String>? {
        val serverUrl = settings.string("server_url")?.takeIf { it.startsWith("https://") } ?: return null
        val email = settings.string("email")?.takeIf { it.count { c -> c == '@' } == 1 } ?: return null
        val apiKey = settings.string("api_key")?.takeIf { it.isNotBlank() } ?: return null
        return Triple(serverUrl, email, apiKey)
    }

    private fun JsonObject.string(key: String): String? = (get(key) as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
    private fun <T> JsonObject.enum(serializer: kotlinx.serialization.KSerializer<T>, key: String): T? =
        get(key)?.let { runCatching { Json.decodeFromJsonElement(serializer, it) }.getOrNull() }

    private fun <T> invalid(message: String): Result<T> = Result.failure(StubRefusal(HttpStatusCode.UnprocessableEntity, "validation", message))
    private fun <T> notFound(): Result<T> = Result.failure(StubRefusal(HttpStatusCode.NotFound, "not_found", "No such resource"))
}

/** A refused request: its status and error body. */
class StubRefusal(val status: HttpStatusCode, val code: String, message: String) : Exception(message)

private const val EXTERNAL_PATH = "/api/workspace/v1/messenger"

/** The external-integrations paths of the stand-in, over workspace.externals. */
fun Route.externalIntegrationRoutes(workspace: StubWorkspace) {
    val externals = workspace.externals
    route(EXTERNAL_PATH) {
        get("external_accounts/") {
            val user = call.owner(workspace) ?: return@get
            call.respond(externals.accountsOf(user))
        }
        post("external_accounts/") {
            val user = call.owner(workspace) ?: return@post
            val body = call.receive<JsonObject>()
            val uuid = (body["uuid"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
            val settings = body["settings"] as? JsonObject
            if (uuid == null || settings == null) return@post call.refuse(StubRefusal(HttpStatusCode.UnprocessableEntity, "validation", "uuid and settings are required"))
            externals.createAccount(user, uuid, settings).answer(call, HttpStatusCode.Created) { it.response to it.tag }
        }
        get("external_accounts/{uuid}") {
            val user = call.owner(workspace) ?: return@get
            val (account, tag) = externals.account(user, call.parameters["uuid"]!!) ?: return@get call.refuse(notFound())
            call.response.header(HttpHeaders.ETag, tag)
            call.respond(account)
        }
        put("external_accounts/{uuid}") {
            val user = call.owner(workspace) ?: return@put
            val settings = call.receive<JsonObject>()["settings"] as? JsonObject ?: JsonObject(emptyMap())
            externals.updateAccount(user, call.parameters["uuid"]!!, call.request.headers[HttpHeaders.IfMatch], settings)
                .answer(call) { it.response to it.tag }
        }
        delete("external_accounts/{uuid}") {
            val user = call.owner(workspace) ?: return@delete
            if (externals.deleteAccount(user, call.parameters["uuid"]!!)) call.respond(HttpStatusCode.NoContent) else call.refuse(notFound())
        }
        post("external_accounts/{uuid}/actions/{action}/invoke") {
            val user = call.owner(workspace) ?: return@post
            val settings = when (call.parameters["action"]) {
                "reconnect" -> call.receive<JsonObject>()["settings"] as? JsonObject ?: JsonObject(emptyMap())
                "disconnect" -> null
                else -> return@post call.refuse(notFound())
            }
            externals.setCredentials(user, call.parameters["uuid"]!!, call.request.headers[HttpHeaders.IfMatch], settings)
                .answer(call) { it.response to it.tag }
        }
        get("external_chats/") {
            val user = call.owner(workspace) ?: return@get
            val accountUuid = call.request.queryParameters["external_account_uuid"]
                ?: return@get call.refuse(StubRefusal(HttpStatusCode.BadRequest, "validation", "external_account_uuid is required"))
            call.respond(externals.chatsOf(user, accountUuid) ?: return@get call.refuse(notFound()))
        }
        get("external_chats/{uuid}") {
            val user = call.owner(workspace) ?: return@get
            val (chat, tag) = externals.chat(user, call.parameters["uuid"]!!) ?: return@get call.refuse(notFound())
            call.response.header(HttpHeaders.ETag, tag)
            call.respond(chat)
        }
        post("external_chats/{uuid}/actions/{action}/invoke") {
            val user = call.owner(workspace) ?: return@post
            val action = call.parameters["action"]!!
            val projectId = if (action == "deselect") null else {
                (call.receive<JsonObject>()["project_id"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
            }
            externals.assignChat(user, call.parameters["uuid"]!!, action, projectId, call.request.headers[HttpHeaders.IfMatch])
                .answer(call) { it }
        }
        get("external_operations/") {
            val user = call.owner(workspace) ?: return@get
            call.respond(externals.operationsOf(user))
        }
        post("external_operations/{uuid}/actions/retry/invoke") {
            val user = call.owner(workspace) ?: return@post
            val confirmDuplicateRisk = call.receive<JsonObject>()["confirm_duplicate_risk"]?.jsonPrimitive?.booleanOrNull ?: false
            externals.retryOperation(user, call.parameters["uuid"]!!, confirmDuplicateRisk).answer(call) { it to null }
        }
        delete("external_operations/{uuid}") {
            val user = call.owner(workspace) ?: return@delete
            if (externals.discardOperation(user, call.parameters["uuid"]!!)) call.respond(HttpStatusCode.NoContent) else call.refuse(notFound())
        }
        get("external_bridge_instances/") {
            call.admin(workspace) ?: return@get
            call.respond(externals.bridgeInstances())
        }
        post("external_bridge_instances/{uuid}/actions/{action}/invoke") {
            call.admin(workspace) ?: return@post
            externals.changeBridge(call.parameters["uuid"]!!, call.parameters["action"]!!).answer(call) { it to null }
        }
        get("external_provider_policies/zulip") {
            call.admin(workspace) ?: return@get
            Result.success(externals.policy()).answer(call) { it }
        }
        put("external_provider_policies/zulip") {
            call.admin(workspace) ?: return@put
            val settings = call.receive<JsonObject>()["settings"] as? JsonObject ?: JsonObject(emptyMap())
            externals.updatePolicy(call.request.headers[HttpHeaders.IfMatch], settings).answer(call) { it }
        }
        post("external_provider_policies/zulip/actions/{action}/invoke") {
            call.admin(workspace) ?: return@post
            externals.setSuspended(call.parameters["action"]!!).answer(call) { it }
        }
        get("external_provider_health/zulip") {
            call.admin(workspace) ?: return@get
            call.respond(externals.health())
        }
    }
}

private fun notFound() = StubRefusal(HttpStatusCode.NotFound, "not_found", "No such resource")

private suspend fun ApplicationCall.refuse(refusal: StubRefusal) =
    respond(refusal.status, StubError(refusal.code, refusal.message.orEmpty()))

/** Answers the value (with its entity tag when there is one) or the refusal. */
private suspend inline fun <T, reified R : Any> Result<T>.answer(
    call: ApplicationCall,
    status: HttpStatusCode = HttpStatusCode.OK,
    body: (T) -> Pair<R, String?>,
) {
    val refusal = exceptionOrNull()
    if (refusal != null) return call.refuse(refusal as StubRefusal)
    val (value, tag) = body(getOrThrow())
    tag?.let { call.response.header(HttpHeaders.ETag, it) }
    call.respond(status, value)
}

/** The caller's user uuid when signed in to a project; answers 401 or 403 and gives null otherwise. */
internal suspend fun ApplicationCall.signedIn(workspace: StubWorkspace): String? {
    val session = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")?.let(workspace::session)
    when {
        session == null -> respond(HttpStatusCode.Unauthorized, StubError("not_authenticated", "The access token is missing or expired"))
        session.projectId == null -> respond(HttpStatusCode.Forbidden, StubError("project_required", "The token is not for a project"))
        else -> return session.userUuid
    }
    return null
}

/** The owner's uuid while the provider can be used; 403 while it is disabled or suspended. */
private suspend fun ApplicationCall.owner(workspace: StubWorkspace): String? {
    val user = signedIn(workspace) ?: return null
    if (!workspace.externals.ownersAllowed()) {
        refuse(StubRefusal(HttpStatusCode.Forbidden, "provider_unavailable", "The provider is disabled or suspended"))
        return null
    }
    return user
}

/** The caller's uuid when a provider administrator; 403 otherwise. */
private suspend fun ApplicationCall.admin(workspace: StubWorkspace): String? {
    val user = signedIn(workspace) ?: return null
    if (!workspace.externals.isAdmin(user)) {
        refuse(StubRefusal(HttpStatusCode.Forbidden, "not_provider_admin", "Only provider administrators may do this"))
        return null
    }
    return user
}
