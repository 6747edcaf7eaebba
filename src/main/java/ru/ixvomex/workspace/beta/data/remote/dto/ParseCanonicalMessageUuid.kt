@file:JvmName("DeleteMessageRequestKt")

package ru.ixvomex.workspace.beta.data.remote.dto

import java.util.Locale
import java.util.UUID

fun parseCanonicalMessageUuid(value: String): String? {
    val provided = value.trim()
    // runCatching turns the IllegalArgumentException from UUID.fromString on malformed input into
    // null.
    val canonical = runCatching { UUID.fromString(provided).toString() }.getOrNull() ?: return null
    // Only accept input that is already in canonical form, ignoring case.
    return canonical.takeIf { provided.lowercase(Locale.ROOT) == it }
}
