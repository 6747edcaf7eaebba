/*
 * Holds one in-memory view of workspace data: streams, folders, users and stream bindings as
 * lists, and topics, messages and pagination state grouped in maps keyed by a string id.
 */
package ru.ixvomex.workspace.beta.data

import ru.ixvomex.workspace.beta.data.remote.dto.FolderResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.StreamBindingResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData

/**
 * Every property defaults to empty, so WorkspaceSnapshot() is a valid empty snapshot and copy can
 * fill in parts.
 */
data class WorkspaceSnapshot(
    val streams: List<Stream> = emptyList(),
    val topicsByStream: Map<String, List<TopicsResponseData>> = emptyMap(),
    val messagesByConversation: Map<String, List<MessageResponse>> = emptyMap(),
    val paginationByConversation: Map<String, ConversationPaginationState> = emptyMap(),
    val folders: List<FolderResponseData> = emptyList(),
    val users: List<UserResponseData> = emptyList(),
    val streamBindings: List<StreamBindingResponseData> = emptyList(),
)
