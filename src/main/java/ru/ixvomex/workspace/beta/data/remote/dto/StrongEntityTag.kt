package ru.ixvomex.workspace.beta.data.remote.dto

private const val MAX_ENTITY_TAG_CHARS = 256

/**
 * True for a strong entity tag as defined by RFC 9110: a double-quoted opaque tag without the W/
 * prefix, whose characters are visible ASCII other than the double quote.
 */
internal fun isStrongEntityTag(value: String): Boolean =
    value.length in 2..MAX_ENTITY_TAG_CHARS &&
        value.first() == '"' &&
        value.last() == '"' &&
        value.substring(1, value.length - 1).all { it == '!' || it in '#'..'~' }
