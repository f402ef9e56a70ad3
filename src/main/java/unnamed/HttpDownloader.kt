/*
 * Downloads a URL's body as bytes by driving a hand-written suspend state machine. The suspend
 * download wraps the caller in a BaseContinuation and calls the two-argument download. On first
 * entry, that call sets label 1, starts the read on Dispatchers.IO and returns
 * COROUTINE_SUSPENDED. The IO job then resumes the state continuation with the read's outcome.
 */
package unnamed

import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Téléchargement HTTP. */
class HttpDownloader {
    suspend fun download(url: String): ByteArray = suspendCoroutine { download(url, BaseContinuation(it)) } as ByteArray

    fun download(url: String?, continuation: BaseContinuation): Any? {
        // A state whose sign bit is set is reused with that bit cleared; any other continuation
        // gets a fresh state wrapping it.
        val state = if (continuation is HttpDownloadContinuation && continuation.label < 0) {
            continuation.label = continuation.label and Int.MAX_VALUE
            continuation
        } else HttpDownloadContinuation(this, continuation)
        // Label 1 is the entry after the read: release the connection, then return the bytes kept
        // in holder.
        if (state.label == 1) {
            state.stream?.close()
            state.connection?.disconnect()
            return state.holder!!.element
        }
        val holder = Ref.ObjectRef<ByteArray>()
        state.holder = holder
        state.label = 1
        // An HTTP error status makes inputStream throw, and runCatching passes that exception to
        // resumeWith.
        CoroutineScope(Dispatchers.IO).launch {
            state.resumeWith(runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                state.connection = connection
                state.stream = connection.inputStream
                holder.element = state.stream!!.readBytes()
            })
        }
        return COROUTINE_SUSPENDED
    }
}
