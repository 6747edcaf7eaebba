/*
 * Exposes a property reference that reads the uuid of a topics response.
 */
package ru.ixvomex.workspace.beta.data

import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

internal val topicUuid = TopicsResponseData::uuid
