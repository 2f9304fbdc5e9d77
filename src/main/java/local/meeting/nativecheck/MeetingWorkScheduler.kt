/*
 * Runs submitted work on two single-thread lanes, one for urgent tasks and one for ordinary tasks,
 * each with its own bounded queue. Each task adds how long it waited and how long it ran to shared
 * atomic totals, and timings() reads those totals as a snapshot. When a lane's queue is full,
 * submission counts the rejection and then rethrows it to the caller.
 */
package local.meeting.nativecheck

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

internal class MeetingWorkScheduler(
    normalCapacity: Int = 8,
    deadlineCapacity: Int = 4,
    private val clock: () -> Long = System::nanoTime,
) : AutoCloseable {
    data class Timings(val completed: Long, val rejected: Long, val queueNanos: Long, val serviceNanos: Long)
    private val completed = AtomicLong(); private val rejected = AtomicLong(); private val queueNanos = AtomicLong(); private val serviceNanos = AtomicLong()
    /**
     * Each lane has one thread and an ArrayBlockingQueue of the given capacity. AbortPolicy makes
     * a full lane throw RejectedExecutionException. The threads are daemons, so they do not keep
     * the process alive.
     */
    private fun lane(name: String, capacity: Int) = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(capacity), { r -> Thread(r, name).apply { isDaemon = true } }, ThreadPoolExecutor.AbortPolicy())
    private val normal = lane("meeting-ordinary", normalCapacity); private val deadline = lane("meeting-deadline", deadlineCapacity)
    fun enqueue(urgent: Boolean = false, work: () -> Unit) {
        val queuedAt = clock()
        try {
            (if (urgent) deadline else normal).execute {
                val started = clock()
                // Clamps the wait to zero if the injected clock goes backwards.
                queueNanos.addAndGet((started - queuedAt).coerceAtLeast(0))
                // The finally block records service time and completion even when the work throws.
                try { work() } finally { serviceNanos.addAndGet((clock() - started).coerceAtLeast(0)); completed.incrementAndGet() }
            }
        } catch (error: RejectedExecutionException) { rejected.incrementAndGet(); throw error }
    }
    /**
     * Reads the four counters one at a time, so they may not all reflect the same moment.
     */
    fun timings() = Timings(completed.get(), rejected.get(), queueNanos.get(), serviceNanos.get())
    /**
     * shutdownNow interrupts the running tasks and drops queued ones, and dropped tasks are never
     * counted.
     */
    override fun close() { normal.shutdownNow(); deadline.shutdownNow() }
}
