/*
 * Exposes a property reference that reads the uuid of a folder response.
 */
package ru.ixvomex.workspace.beta.data

import ru.ixvomex.workspace.beta.data.remote.dto.FolderResponseData

internal val folderUuid = FolderResponseData::uuid
