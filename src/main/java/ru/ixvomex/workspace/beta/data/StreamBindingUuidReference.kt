/*
 * Exposes a property reference that reads the uuid of a stream binding response.
 */
package ru.ixvomex.workspace.beta.data

import ru.ixvomex.workspace.beta.data.remote.dto.StreamBindingResponseData

internal val streamBindingUuid = StreamBindingResponseData::uuid
