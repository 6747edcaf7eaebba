// Stand-in for kotlinx-coroutines-play-services' `await` (not the real library, whose Task type
// comes from Google Play services, which the package registries here do not serve): suspends
// until the stand-in Task completes, then returns its value or throws its exception.
package kotlinx.coroutines.tasks

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener { task ->
        val failure = task.exception
        if (failure != null) continuation.resumeWithException(failure) else continuation.resume(task.result)
    }
}
