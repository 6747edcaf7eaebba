/*
 * Three-value mode enum that kotlinx.serialization encodes by constant name.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable

@Serializable
enum class ConversationWindowMode {
    LATEST,
    CONTEXT,
    UNKNOWN,
}
