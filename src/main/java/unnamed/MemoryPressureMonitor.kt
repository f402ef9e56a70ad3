package unnamed

import android.app.ActivityManager

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Boucle de surveillance : tant que [monitor] tourne, calcule un niveau de pression
 * à partir du temps écoulé et de la taille de [file], puis le transmet à [listener]
 * sur le thread principal.
 */
class MemoryPressureMonitor(
    private val settings: MonitorSettings,
    private val monitor: MemoryMonitor,
    private val file: File,
    private val listener: PressureListener,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val memInfo: ActivityManager.MemoryInfo = monitor.memoryInfo
        val start = System.currentTimeMillis()
        val duration = settings.durationMs
        val maxSize = settings.maxFileBytes
        var lastCheck = 0L
        delay(1000L)
        while (monitor.running.get() && !monitor.stopped.get()) {
            try {
                val now = System.currentTimeMillis()
                val elapsed = now - start
                // Relevé mémoire au plus toutes les 5 s ; en mémoire basse, on patiente puis on recommence.
                if (now - lastCheck > 5000L) {
                    monitor.activityManager.getMemoryInfo(memInfo)
                    if (memInfo.lowMemory) {
                        delay(300L)
                        // lastCheck stays unchanged, so memory is read again on the next pass and
                        // no level is sent while memory is low.
                        continue
                    }
                    lastCheck = now
                }

                // Example: duration 10000 ms and elapsed 5000 ms give 0.25; the 0.95 cap is
                // reached at 19000 ms.
                val timeRatio = if (duration > 0L) {
                    (elapsed.toFloat() / (duration * 2L)).coerceAtMost(0.95f)
                } else 0f

                val sizeRatio = if (file.exists() && maxSize > 0L) {
                    val actualSize = MemoryMonitor.sizeOf(monitor, file)
                    // The file is measured against half of maxSize: maxSize 1000 and size 250 give
                    // 0.5.
                    val maxPerFile = maxSize * 0.5f
                    if (maxPerFile > 0f) (actualSize / maxPerFile).coerceAtMost(0.95f) else 0f
                } else 0f

                // Size weighs 0.7, so alone it gives at most 0.665; a negative time ratio from a
                // clock set back is raised to 0.
                val level = maxOf(timeRatio, 0.7f * sizeRatio).coerceIn(0f, 0.98f)

                withContext(Dispatchers.Main) {
                    listener.onPressure(level)
                }
                delay(100L)
            } catch (e: OutOfMemoryError) {
                System.gc()
                delay(1000L)
            } catch (e: Exception) {
                delay(100L)
            }
        }
    }
}
