/*
 * Orders cached message entities by position, smallest first.
 */
package ru.ixvomex.workspace.beta.data

internal val positionAscending: Comparator<CachedMessageEntity> =
    compareBy { it.position }
