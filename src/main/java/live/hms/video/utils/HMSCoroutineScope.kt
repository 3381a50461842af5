package live.hms.video.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The library's own scope for background work, and its scheduler for periodic tasks.
 */
object HMSCoroutineScope : CoroutineScope {
    private const val TAG = "HMSCoroutineScope"

    override val coroutineContext: CoroutineContext =
        SupervisorJob() + Dispatchers.Default + exceptionSurfacer(TAG)

    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, TAG).apply { isDaemon = true }
    }

    /**
     * Runs task every delay, the first run one delay from now, until the returned future is cancelled.
     */
    fun scheduleWithFixedDelay(delay: Long, unit: TimeUnit, task: () -> Unit): ScheduledFuture<*> =
        scheduler.scheduleWithFixedDelay(task, delay, delay, unit)
}
