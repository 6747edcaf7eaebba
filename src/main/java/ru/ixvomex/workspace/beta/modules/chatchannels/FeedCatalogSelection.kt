/*
 * Holds an optional chosen value and a conflict flag, both empty by default.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

data class FeedCatalogSelection<T>(
    val value: T? = null,
    val conflicting: Boolean = false
)
