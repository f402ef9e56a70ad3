/*
 * Tests the downloader against a local HTTP server, a retrying wrapper over LoadOperation, cache
 * lookups in the SQLite store and the memory monitor. AndroidJobsTest runs under Robolectric,
 * using its application, database and main-looper shadow to drive asynchronous work before
 * asserting.
 */
package unnamed

import android.app.ActivityManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class JobsTest {
    @Test
    fun downloadReturnsBodyAndRaisesHttpErrors() {
        val body = Random.nextBytes(5000)
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Length 0 sends a chunked body of any size.
        server.createContext("/data") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body) } }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/"
        assertArrayEquals(body, runBlocking { HttpDownloader().download(url + "data") })
        // No context matches /missing, so the server answers 404 and the read throws.
        assertThrows(IOException::class.java) { runBlocking { HttpDownloader().download(url + "missing") } }
        server.stop(0)
    }

    @Test
    fun retryingOperationWrapsLoadFailureLoadedValueAndFetchedValues() = runBlocking {
        val failure = IllegalStateException()
        val fetched = ArrayDeque(listOf("value", null))
        val operation = object : LoadOperation() {
            var loads = 0
            override fun load() = if (loads++ == 0) throw failure else "loaded"
            override fun fetch() = fetched.removeFirst()
        }
        // The first load throws, so a LoadFailure with that exception and attempt 7 is expected;
        // the next load returns loaded.
        val failed = (RetryingOperation(operation, 7, 0)(false) as LoadOutcome).result as LoadFailure
        assertEquals(listOf(failure, 7), listOf(failed.error, failed.attempt))
        assertEquals("loaded", (RetryingOperation(operation, 7, 0)(true) as LoadOutcome).result.value)
        // Mode 1 takes fetched values in order: value is expected with its hash code and count 7,
        // then null with code 0 and count 1.
        assertEquals(FetchOutcome("value".hashCode(), 7, "value"), RetryingOperation(operation, 7, 1)(false))
        assertEquals(FetchOutcome(0, 1, null), RetryingOperation(operation, 7, 2)(true))
    }
}

@RunWith(RobolectricTestRunner::class)
class AndroidJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun cacheLookupVariantsReadPresentAndMissingEntries() = runBlocking {
        // The shared singleton means these rows are what the lookups read.
        StoreDatabase.get(context).writableDatabase
            .execSQL("INSERT INTO entries VALUES (?, ?, ?), (?, ?, ?)", arrayOf<Any>("a", "a.bin", 42L, "b", "b.bin", 7L))
        // Expected results for variants 0 to 3 on key a: raw value, file in cacheDir, time,
        // presence.
        val present = listOf("a.bin", File(context.cacheDir, "a.bin"), 42L, true)
        val holder = Ref.ObjectRef<Any?>()
        val repository = StoreRepository(context)
        for (variant in 0..3) {
            // coroutineScope runs the lookup as its block and waits for its children before holder
            // is read.
            coroutineScope(CacheLookupContinuation("a", repository, holder, variant))
            assertEquals(present[variant], holder.element)
            coroutineScope(CacheLookupContinuation("z", repository, holder, variant))
            // Missing key z gives null for variants 0 to 2 and false for the presence variant.
            assertEquals(if (variant == 3) false else null, holder.element)
        }
    }

    @Test
    fun memoryMonitorReportsSizeLevelOnMainThreadUntilStoppedAndNoneOnLowMemory() {
        // A 250-byte file with maxFileBytes 1000 is expected to report level 0.35f when memory is
        // not low.
        val file = File(context.filesDir, "watched").apply { writeBytes(ByteArray(250)) }
        val levels = mutableSetOf<Float>()
        // Each round sleeps 100 ms, then runs pending main-looper tasks so posted listener calls
        // are delivered.
        val idle = { times: Int -> repeat(times) { Thread.sleep(100L); shadowOf(Looper.getMainLooper()).idle() } }
        // Each pass installs new MemoryInfo on the shadow service before a fresh monitor reads it.
        for (low in listOf(false, true)) {
            val info = ActivityManager.MemoryInfo().apply { lowMemory = low }
            shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(info)
            val monitor = MemoryMonitor(context)
            // Levels count only when the listener runs on the main thread.
            monitor.start(MonitorSettings(0L, 1000L), file) { if (Looper.getMainLooper().isCurrentThread) levels += it }
            idle(25)
            monitor.stop()
            // Idling after stop flushes calls posted before the check.
            idle(3)
            assertEquals(if (low) setOf() else setOf(0.35f), levels)
            levels.clear()
            // After clearing, no new level may arrive, which shows the job has ended.
            idle(3)
            assertEquals(setOf<Float>(), levels)
        }
    }
}
