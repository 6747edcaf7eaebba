package ru.ixvomex.workspace.beta.modules.chooseserver

/**
 * The state of a screen's query: not started, running, done, or failed with a message to show.
 */
sealed interface QueryState {
    data object Idle : QueryState
    data object Loading : QueryState
    data object Success : QueryState
    data class Error(val message: String) : QueryState
}
