/*
 * Holds a URI's file name and content type, with an optional byte size.
 */
package ru.ixvomex.workspace.beta.modules.share

internal data class IncomingUriMetadata(
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long?,
)
