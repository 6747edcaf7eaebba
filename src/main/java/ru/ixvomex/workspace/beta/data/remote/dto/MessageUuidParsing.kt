package ru.ixvomex.workspace.beta.data.remote.dto

/**
 * Extension form of parseCanonicalMessageUuid(value): the lowercase canonical UUID, or null.
 */
fun String.parseCanonicalMessageUuid(): String? = parseCanonicalMessageUuid(this)
