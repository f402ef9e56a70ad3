/*
 * Keeps a download's connection, stream, holder and last result across suspensions, and passes
 * itself back to HttpDownloader.download each time it resumes.
 */
package unnamed

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection

import kotlin.jvm.internal.Ref

/**
 * Continuation de HttpDownloader.download : garde l'état entre deux suspensions
 * et relance download à la reprise.
 */
class HttpDownloadContinuation(
    @JvmField val owner: HttpDownloader,
    completion: BaseContinuation,
) : BaseContinuation(completion) {
    @JvmField var label = 0
    @JvmField var connection: HttpURLConnection? = null
    @JvmField var holder: Ref.ObjectRef<*>? = null
    @JvmField var stream: InputStream? = null
    @JvmField var result: Any? = null

    @Throws(IOException::class)
    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Sets the sign bit of label and leaves its lower bits unchanged.
        label = label or Int.MIN_VALUE
        return owner.download(null, this)
    }
}
