package ru.ixvomex.workspace.beta.modules.inbox

/**
 * Three outcomes only; an exhaustive when over this must handle each one.
 */
internal enum class InboxCatalogApplyDecision {
    APPLY,
    RETRY,
    FAIL_BUSY
}
