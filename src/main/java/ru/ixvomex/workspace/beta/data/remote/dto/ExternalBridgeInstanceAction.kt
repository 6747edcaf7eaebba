package ru.ixvomex.workspace.beta.data.remote.dto

/**
 * A status change of a bridge instance; path is the action segment of its URL.
 */
enum class ExternalBridgeInstanceAction(val path: String) {
    PAUSE("pause"),
    RESUME("resume"),
    RESTART("restart"),
}
