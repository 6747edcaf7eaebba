/*
 * Property reference that reads a topic's uuid as a function value.
 */
package ru.ixvomex.workspace.beta.modules.share

import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

private val TopicUuidGetter = TopicsResponseData::uuid
