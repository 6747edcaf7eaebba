package ru.ixvomex.workspace.beta.modules.feed

import ru.ixvomex.workspace.beta.data.WorkspaceTimelineKind

/** The timelines of messages; wireValue names each in the timeline request. */
enum class MessageTimelineKind(val wireValue: String) {
    FEED("feed"),
    STARRED("starred"),
    PINNED("pinned"),
    MENTIONS("mentions"),
    STREAM("stream"),
}

/** The offline cache of a timeline; only the feed and starred timelines are kept. */
internal fun MessageTimelineKind.cacheKind(): WorkspaceTimelineKind? = when (this) {
    MessageTimelineKind.FEED -> WorkspaceTimelineKind.FEED
    MessageTimelineKind.STARRED -> WorkspaceTimelineKind.STARRED
    else -> null
}
