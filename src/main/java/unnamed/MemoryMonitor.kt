/*
 * Starts a memory-pressure job on Dispatchers.Default that runs MemoryPressureMonitor with the
 * settings, the watched file, the listener and this monitor itself. The activity manager, memory
 * info and both flags are public fields on the instance handed to the job.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Réglages de la surveillance. */
class MonitorSettings(val durationMs: Long, val maxFileBytes: Long)

/** Reçoit les niveaux de pression. */
fun interface PressureListener { fun onPressure(level: Float) }

/** Lance et arrête MemoryPressureMonitor. */
class MemoryMonitor(context: Context) {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memoryInfo = ActivityManager.MemoryInfo()
    val running = AtomicBoolean()
    val stopped = AtomicBoolean()

    fun start(settings: MonitorSettings, file: File, listener: PressureListener) {
        running.set(true)
        CoroutineScope(Dispatchers.Default).launch(block = MemoryPressureMonitor(settings, this, file, listener))
    }

    /**
     * Only raises stopped; running is left set.
     */
    fun stop() = stopped.set(true)

    companion object {
        // The monitor argument is ignored; a missing file gives length 0.
        fun sizeOf(monitor: MemoryMonitor, file: File) = file.length()
    }
}
