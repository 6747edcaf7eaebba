/*
 * Orders cached conversations so that the largest newestMessageMillis comes first.
 */
package ru.ixvomex.workspace.beta.data

internal val newestMessageDescending: Comparator<CachedConversation> =
    compareByDescending { it.newestMessageMillis }
