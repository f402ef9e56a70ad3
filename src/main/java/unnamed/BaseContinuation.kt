/*
 * Wraps a parent continuation so that resuming runs invokeSuspend on the result and passes its
 * value or exception on to the parent.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** Continuation écrite à la main : [invokeSuspend] relance la fonction suspendue. */
open class BaseContinuation(private val completion: Continuation<Any?>?) : Continuation<Any?> {
    override val context get() = completion?.context ?: EmptyCoroutineContext

    open fun invokeSuspend(result: Any?): Any? = result

    override fun resumeWith(result: Result<Any?>) {
        val outcome = runCatching { invokeSuspend(result.getOrThrow()) }
        // A COROUTINE_SUSPENDED return means the step will resume later, so the parent is not
        // resumed yet.
        if (outcome.getOrNull() !== COROUTINE_SUSPENDED) completion?.resumeWith(outcome)
    }
}
