package ru.ixvomex.workspace.beta.data

/**
 * Suspending callback that discards the given string and does nothing.
 */
internal class EmptyStringCallback : suspend (String) -> Unit {
    override suspend fun invoke(value: String) = Unit
}
