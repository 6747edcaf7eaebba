package ru.ixvomex.workspace.beta.data

/**
 * Default onAccountSessionEnded of [ApiKeyRepository]: discards the account id and does nothing.
 */
internal class NoOpAccountSessionEndedCallback : suspend (String) -> Unit {
    override suspend fun invoke(value: String) = Unit
}
