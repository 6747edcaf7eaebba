package ru.ixvomex.workspace.beta.data

import java.time.Instant

/**
 * The uuid keeps two messages with the same createdAt distinct.
 */
private data class RepositoryMessagePosition(
    val createdAt: Instant,
    val uuid: String,
)
