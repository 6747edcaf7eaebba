package ru.ixvomex.workspace.beta.data.remote.dto

/**
 * Suspends or resumes a provider; path is the action segment of its URL.
 */
enum class ExternalProviderSuspensionAction(val path: String) {
    SUSPEND("suspend"),
    RESUME("resume"),
}
