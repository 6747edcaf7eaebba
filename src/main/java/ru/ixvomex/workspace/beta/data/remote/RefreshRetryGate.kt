/*
 * Records per-key backoff after failures: recordFailure sets the next allowed time from a copied
 * delay array, remainingDelayMillis reports the wait left, and clear removes the key.
 */
package ru.ixvomex.workspace.beta.data.remote

class RefreshRetryGate(
    retryDelaysMillis: LongArray = DEFAULT_REFRESH_RETRY_DELAYS_MILLIS
) {
    private data class RetryState(
        val failureCount: Int,
        val retryAtMillis: Long
    )

    private val retryDelaysMillis = retryDelaysMillis.copyOf()
    private val retryStates = mutableMapOf<String, RetryState>()

    init {
        require(this.retryDelaysMillis.isNotEmpty())
        require(this.retryDelaysMillis.all { it > 0L })
    }

    fun remainingDelayMillis(ownerKey: String, nowMillis: Long): Long {
        val retryState = retryStates[ownerKey] ?: return 0L
        return if (nowMillis >= retryState.retryAtMillis) {
            0L
        } else {
            retryState.retryAtMillis - nowMillis
        }
    }

    fun recordFailure(ownerKey: String, error: ApiError, nowMillis: Long) {
        // Errors that do not call for backoff reset the key instead of lengthening it.
        if (!error.shouldBackoffRefresh()) {
            clear(ownerKey)
            return
        }

        val failureCount = retryStates[ownerKey]?.failureCount ?: 0
        // With three delays, failures one to three use indices 0, 1, 2, and every later failure
        // reuses index 2.
        val delayIndex = failureCount.coerceAtMost(retryDelaysMillis.lastIndex)
        val delayMillis = retryDelaysMillis[delayIndex]
        retryStates[ownerKey] = RetryState(
            failureCount = (failureCount + 1).coerceAtMost(retryDelaysMillis.size),
            retryAtMillis = saturatingAdd(nowMillis, delayMillis)
        )
    }

    fun clear(ownerKey: String) {
        retryStates.remove(ownerKey)
    }

    private fun saturatingAdd(value: Long, increment: Long): Long {
        // The init checks make increment positive, so this comparison cannot overflow itself.
        return if (value > Long.MAX_VALUE - increment) {
            Long.MAX_VALUE
        } else {
            value + increment
        }
    }
}
