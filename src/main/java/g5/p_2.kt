/*
 * Provides two coroutine helpers for channel producers. One suspends a producer until its channel
 * closes, then runs a cleanup block. The other builds a producer coroutine on a given scope that
 * feeds a new channel and can report completion to a callback.
 */
@file:JvmName("p_2")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package g5

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.experimental.ExperimentalTypeInference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerCoroutine
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine

// Suspends until the channel is closed, then runs the given block.
suspend fun ProducerScope<*>.a(block: () -> Unit) {
    // Fails fast unless the caller runs directly in this producer's own coroutine, since close
    // events are only awaited from that Job.
    check(kotlin.coroutines.coroutineContext[Job] === this) { "awaitClose() can only be invoked from the producer context" }
    try {
        // The continuation resumes only when the channel's close handler fires, so suspension
        // lasts exactly until close or cancellation.
        suspendCancellableCoroutine<Unit> { cont ->
            invokeOnClose { cont.resume(Unit) }
        }
    }
    catch (ex: Throwable) {
        // On cancellation or failure, the cleanup block still runs before the exception is
        // rethrown.
        block()
        throw ex
    }
    block()
}

@OptIn(ExperimentalTypeInference::class)
public fun <T> b(
    scope: CoroutineScope ,
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = 0,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    onCompletion: ((Throwable?) -> Unit)? = null,
    @BuilderInference block: suspend ProducerScope<T>.() -> Unit
): ReceiveChannel<T> {
    // A capacity of 0 gives a rendezvous channel, where each send waits for a matching receive.
    val channel = Channel<T>(capacity, onBufferOverflow)
    val newContext = scope.newCoroutineContext(context)
    val coroutine = ProducerCoroutine(newContext, channel)
    // Registered before start, so the callback fires even when the block finishes at once.
    onCompletion?.let { coroutine.invokeOnCompletion(handler = it)  }
    coroutine.start(start, coroutine, block)
    // The coroutine itself is the ReceiveChannel, so cancelling the returned channel also cancels
    // the producer.
    return coroutine
}
