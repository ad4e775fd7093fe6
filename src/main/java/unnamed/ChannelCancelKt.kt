@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.cancelConsumed

/** Cancels [recvChannel] after it has been consumed, passing on [cause]. */
fun cancelConsumedChannel(startId: Int, recvChannel: kotlinx.coroutines.channels.ReceiveChannel<*>,
                          cause: Throwable?, endId: Int) {
    // A cause that isn't a CancellationException gets wrapped in one; null cancels without cause.
    recvChannel.cancelConsumed(cause)
}
