// Stand-in for the workspace server's drafts (not the real server): each user's drafts of
// conversations, kept in memory, changed only with the current entity tag as If-Match.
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
import java.time.OffsetDateTime
import java.util.UUID
import ru.ixvomex.workspace.beta.data.remote.dto.CreateDraftRequestData
import ru.ixvomex.workspace.beta.data.remote.dto.DraftPayload
import ru.ixvomex.workspace.beta.data.remote.dto.DraftResponse
import ru.ixvomex.workspace.beta.data.remote.dto.UpdateDraftRequestData

/** The server drafts of a [StubWorkspace], by uuid with their owner; every method is synchronized. */
class StubDrafts {
    private val drafts = linkedMapOf<String, Pair<String, DraftResponse>>()

    /** Tests: makes every change or delete fail with 503 while true. */
    @Volatile var unavailable = false

    @Synchronized
    fun add(ownerUuid: String, streamUuid: String, topicUuid: String, content: String): DraftResponse =
        draft(UUID.randomUUID().toString(), streamUuid, topicUuid, content, 1).also { drafts[it.uuid] = ownerUuid to it }

    /** Tests: another device of the owner changes the draft, so the tags held before go stale. */
    @Synchronized
    fun edit(uuid: String, content: String): DraftResponse? =
        drafts[uuid]?.let { (owner, d) -> draft(d.uuid, d.streamUuid, d.topicUuid, content, d.revision + 1).also { drafts[uuid] = owner to it } }

    @Synchronized
    fun of(ownerUuid: String): List<DraftResponse> = drafts.values.filter { it.first == ownerUuid }.map { it.second }

    @Synchronized
    fun update(ownerUuid: String, uuid: String, ifMatch: String?, content: String): Result<DraftResponse> =
        check(ownerUuid, uuid, ifMatch) ?: Result.success(edit(uuid, content)!!)

    @Synchronized
    fun delete(ownerUuid: String, uuid: String, ifMatch: String?): Result<DraftResponse> =
        check(ownerUuid, uuid, ifMatch) ?: Result.success(drafts.remove(uuid)!!.second)

    private fun check(ownerUuid: String, uuid: String, ifMatch: String?): Result<DraftResponse>? {
        val current = drafts[uuid]?.takeIf { it.first == ownerUuid }?.second
        return when {
            unavailable -> Result.failure(StubRefusal(HttpStatusCode.ServiceUnavailable, "unavailable", "Drafts are unavailable"))
            current == null -> Result.failure(StubRefusal(HttpStatusCode.NotFound, "not_found", "No such draft"))
            ifMatch == null -> Result.failure(StubRefusal(HttpStatusCode.PreconditionRequired, "precondition_required", "If-Match is required"))
            ifMatch != current.entityTag -> Result.failure(StubRefusal(HttpStatusCode.PreconditionFailed, "stale_entity_tag", "The draft changed since it was read"))
            else -> null
        }
    }

    private fun draft(uuid: String, streamUuid: String, topicUuid: String, content: String, revision: Int) =
        DraftResponse(uuid, streamUuid, topicUuid, DraftPayload(content), revision, OffsetDateTime.now().toString(), "\"draft-$uuid-$revision\"")
}

/** The drafts paths of the stand-in, over workspace.drafts. */
fun Route.draftRoutes(workspace: StubWorkspace) {
    val drafts = workspace.drafts
    route("/api/workspace/v1/messenger/drafts") {
        get("/") {
            val user = call.signedIn(workspace) ?: return@get
            call.respond(drafts.of(user))
        }
        post("/") {
            val user = call.signedIn(workspace) ?: return@post
            val body = call.receive<CreateDraftRequestData>()
            if (drafts.unavailable) return@post call.respond(HttpStatusCode.ServiceUnavailable, StubError("unavailable", "Drafts are unavailable"))
            call.answer(Result.success(drafts.add(user, body.streamUuid, body.topicUuid, body.payload.content)), HttpStatusCode.Created)
        }
        put("{uuid}") {
            val user = call.signedIn(workspace) ?: return@put
            val content = call.receive<UpdateDraftRequestData>().payload.content
            call.answer(drafts.update(user, call.parameters["uuid"]!!, call.request.headers[HttpHeaders.IfMatch], content))
        }
        delete("{uuid}") {
            val user = call.signedIn(workspace) ?: return@delete
            drafts.delete(user, call.parameters["uuid"]!!, call.request.headers[HttpHeaders.IfMatch]).onSuccess { call.respond(HttpStatusCode.NoContent, "") }
                .onFailure { (it as StubRefusal).let { r -> call.respond(r.status, StubError(r.code, r.message.orEmpty())) } }
        }
    }
}

private suspend fun ApplicationCall.answer(result: Result<DraftResponse>, status: HttpStatusCode = HttpStatusCode.OK) {
    result.onSuccess { response.header(HttpHeaders.ETag, it.entityTag); respond(status, it) }
        .onFailure { (it as StubRefusal).let { r -> respond(r.status, StubError(r.code, r.message.orEmpty())) } }
}
