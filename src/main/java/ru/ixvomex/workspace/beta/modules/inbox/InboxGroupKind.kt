package ru.ixvomex.workspace.beta.modules.inbox

/**
 * Only two kinds; an exhaustive when must cover both DIRECT and CHANNEL.
 */
internal enum class InboxGroupKind {
    DIRECT,
    CHANNEL
}
