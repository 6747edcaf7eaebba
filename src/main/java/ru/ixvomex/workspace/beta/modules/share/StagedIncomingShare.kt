/*
 * Pairs a list of persisted attachments with a separate list of created files.
 */
package ru.ixvomex.workspace.beta.modules.share

import java.io.File

import ru.ixvomex.workspace.beta.data.PersistedAttachment

internal data class StagedIncomingShare(
    val attachments: List<PersistedAttachment>,
    val createdFiles: List<File>,
)
