package ru.ixvomex.workspace.beta.data.remote.dto

/**
 * The lowercase canonical form of a draft UUID. Throws IllegalArgumentException for anything else.
 */
fun String.canonicalDraftUuid(): String =
    requireNotNull(parseCanonicalMessageUuid(this)) { "draftUuid must be a canonical UUID" }

/**
 * Returns the tag unchanged when it is a strong entity tag, so it can go into If-Match. Throws
 * IllegalArgumentException for a weak or malformed tag.
 */
fun String.requireStrongDraftEntityTag(): String {
    require(isStrongEntityTag(this)) { "entityTag must be a strong entity tag" }
    return this
}
