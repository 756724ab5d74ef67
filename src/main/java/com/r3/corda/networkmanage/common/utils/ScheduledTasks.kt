/*
 * Runs a repeating task on its own daemon thread, with a per-run timeout and a limit on
 * consecutive failures.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.enm.logging.LoggingContext
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.MILLISECONDS

/** Runs [task] every [interval] ms within [timeout] ms; it stops after [retries] failures in a row. */
fun scheduleRetryingTask(name: String, interval: Long, timeout: Long, ctx: LoggingContext, retries: Int, task: () -> Unit): AutoCloseable {
    val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, name).apply { isDaemon = true } }
    var failures = 0
    // This is a fixed delay: each run starts interval ms after the previous one ended, including
    // up to timeout ms of waiting, and the first run starts at once.
    executor.scheduleWithFixedDelay({
        val run = CompletableFuture.runAsync(task)
        try {
            run.get(timeout, MILLISECONDS)
            // A success resets the count, so with retries = 3 only three failed runs in a row stop
            // the schedule.
            failures = 0
        } catch (e: Exception) {
            run.cancel(true)
            failures++
            ctx.ops.warn("Task '$name' failed ($failures of $retries tries): ${e.cause ?: e}")
            if (failures >= retries) {
                ctx.ops.error("Task '$name' stopped after $retries failures in a row")
                // Shutting down from inside the task ends all further periodic runs.
                executor.shutdown()
            }
        }
    }, 0, interval, MILLISECONDS)
    return AutoCloseable { executor.shutdownNow() }
}
