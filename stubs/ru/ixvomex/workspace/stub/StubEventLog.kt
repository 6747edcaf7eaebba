// Stand-in for the workspace server's realtime event log (not the real server): every change gets
// the next epoch version of the current generation; connected clients get it live, and a client
// that missed some asks for them by page. Events can be forgotten, and the generation changed, to
// make old cursors expire.
package ru.ixvomex.workspace.stub

import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class StubEventLog {
    /** One change of a project; [render] gives the event as one viewer sees it, or null if not for them. */
    class Event(val epochVersion: Int, val projectId: String, val render: (viewerUuid: String) -> JsonObject?)

    var epochGeneration: String = UUID.randomUUID().toString()
        private set
    private var epochVersion = 0
    private var forgottenThrough = 0
    private val events = mutableListOf<Event>()
    private val live = MutableSharedFlow<Event>(extraBufferCapacity = 1024)

    val liveEvents: SharedFlow<Event> = live.asSharedFlow()

    @Synchronized
    fun currentVersion(): Int = epochVersion

    /** Records a change of [type]; [fields] gives its payload for a viewer, or null to skip them. */
    @Synchronized
    fun append(projectId: String, type: String, fields: (viewerUuid: String) -> Map<String, kotlinx.serialization.json.JsonElement>?) {
        val version = ++epochVersion
        val event = Event(version, projectId) { viewer ->
            fields(viewer)?.let { JsonObject(mapOf("type" to JsonPrimitive(type)) + it + ("epoch_version" to JsonPrimitive(version))) }
        }
        events += event
        live.tryEmit(event)
    }

    /** The viewer's events after [after] in [generation]; null when they can no longer be given. */
    fun page(generation: String, after: Int, limit: Int, projectId: String, viewerUuid: String): List<JsonObject>? {
        // Rendered outside the lock: rendering reads the workspace, whose own lock appends here.
        val candidates = synchronized(this) {
            if (generation != epochGeneration || after < forgottenThrough) return null
            events.filter { it.epochVersion > after && it.projectId == projectId }
        }
        return candidates.asSequence().mapNotNull { it.render(viewerUuid) }.take(limit).toList()
    }

    /** Drops the events up to now: cursors before them expire. */
    @Synchronized
    fun forgetAll() {
        forgottenThrough = epochVersion
        events.clear()
    }

    /** Starts a new generation, as a server restart that lost its log would. */
    @Synchronized
    fun newGeneration() {
        forgetAll()
        epochGeneration = UUID.randomUUID().toString()
    }
}
