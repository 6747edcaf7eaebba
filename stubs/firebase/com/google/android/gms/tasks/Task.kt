// Stand-in for Google Play services' Task (not the real library, which the package registries here
// do not serve): a result that completes once, with a value or an exception, and tells its
// listeners. Only what the app's code and the stand-in `await` use.
package com.google.android.gms.tasks

class Task<TResult> internal constructor() {
    private val lock = Any()
    private var complete = false
    private var value: TResult? = null
    private var failure: Exception? = null
    private val listeners = mutableListOf<(Task<TResult>) -> Unit>()

    val isComplete: Boolean get() = synchronized(lock) { complete }

    /** The exception of a failed task; null while running or after success. */
    val exception: Exception? get() = synchronized(lock) { failure }

    /** The value of a successful task; throws while running and after a failure. */
    val result: TResult
        get() = synchronized(lock) {
            check(complete) { "Task is not yet complete" }
            failure?.let { throw IllegalStateException(it) }
            @Suppress("UNCHECKED_CAST")
            value as TResult
        }

    /** Called once the task completes; at once when it already has. */
    fun addOnCompleteListener(listener: (Task<TResult>) -> Unit): Task<TResult> {
        val runNow = synchronized(lock) {
            if (!complete) listeners += listener
            complete
        }
        if (runNow) listener(this)
        return this
    }

    internal fun complete(result: TResult?, exception: Exception?) {
        val toCall = synchronized(lock) {
            check(!complete) { "Task is already complete" }
            complete = true
            value = result
            failure = exception
            listeners.toList().also { listeners.clear() }
        }
        toCall.forEach { it(this) }
    }
}
