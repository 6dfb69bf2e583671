/*
 * Counts how many callers are using a binder reached through the helper, so the connection is
 * shared and closed only after the last user has been gone for a while. acquire raises the count,
 * cancels any pending disconnect and connects through the helper if the connected flag is false.
 * release lowers the count and, when it reaches zero, starts a delayed job that disconnects after
 * timeout milliseconds. The run methods put an acquire/release pair around a helper call. The
 * connected flag and the single pending job are shared between threads, and connecting and
 * disconnecting are synchronized on the instance.
 */
package unnamed

import android.os.IInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class BinderConnection(
    private val helper: BinderHelper,
    private val logger: DebugLogger,
    // Delay before the binder is really disconnected after the last user released it
    private val timeout: Long,
) : BinderGuard, BinderHelper {

    @Volatile
    private var connected: Boolean = false
    /**
     * SupervisorJob keeps one failed child job from cancelling the scope, so later disconnects can
     * still be scheduled.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob())
    /**
     * Number of acquire calls not yet matched by release; zero means nobody is using the binder.
     */
    private val connectionCount = AtomicInteger(0)
    /**
     * Holds at most one pending delayed-disconnect job.
     */
    private val jobRef = AtomicReference<Job?>(null)

    @Synchronized
    private fun connectIfNeeded() {
        // The flag is checked again under the lock, so a thread that enters after another one has
        // connected does not call helper.acquire a second time.
        if (!isConnected()) {
            logger.debug { "binderConnect()" }
            // A failed connect leaves the flag false, so the next acquire tries again.
            connected = helper.acquire()
            logger.debug { "binder.isConnected == " + isConnected() }
        }
    }

    @Synchronized
    private fun disconnect() {
        cancelPendingJob()
        // acquire may have run after the job was scheduled; a nonzero count keeps the connection
        // open.
        if (connectionCount.get() == 0) {
            logger.debug { "binderDisconnect()" }
            helper.release()
            connected = false
            logger.debug { "binder.isConnected == " + isConnected() }
        }
    }

    private fun cancelPendingJob() {
        swapJob(null)
    }

    private fun scheduleDisconnect() {
        swapJob(scope.launch {
            delay(timeout)
            // Skips the disconnect if the job was cancelled after delay returned.
            if (isActive) {
                disconnect()
            }
        })
    }

    // Replaces the pending disconnect job and cancels the previous one if it is still running
    private fun swapJob(newJob: Job?) {
        // getAndSet is atomic, so each caller cancels exactly the job it replaced and no job is
        // left running untracked.
        val previous = jobRef.getAndSet(newJob)
        if (previous != null && previous.isActive) {
            previous.cancel()
        }
    }

    override fun release() {
        val count = connectionCount.decrementAndGet()
        logger.debug { "cachedDisconnect(), connectionCount == $count" }
        // The counter keeps the decremented value when this throws.
        if (count < 0) {
            throw IllegalStateException("service already disconnected, connection counter value < 0")
        }
        // For example, two users make the count 2; the first release gives 1, the second gives 0
        // and schedules the disconnect; an acquire within timeout cancels it and reuses the
        // connection.
        if (count == 0) {
            scheduleDisconnect()
        }
    }

    override fun acquire(): Boolean {
        val count = connectionCount.incrementAndGet()
        logger.debug { "cachedConnect(), connectionCount == $count" }
        cancelPendingJob()
        if (!isConnected()) {
            connectIfNeeded()
        }
        return isConnected()
    }

    override suspend fun <T> runWithBinder(block: (IInterface) -> T): T? =
        runWithHelper { block(it) }

    override suspend fun <T> runSafely(block: (IInterface) -> T): Result<T> =
        runSafelyWithHelper { block(it) }

    override suspend fun <T> runWithHelper(block: suspend (IInterface) -> T): T? {
        // acquire raised the count even if the connect failed, so release balances it here.
        if (!acquire()) {
            release()
            return null
        }
        // finally releases even when block throws or the coroutine is cancelled.
        try {
            return helper.runWithHelper(block)
        } finally {
            release()
        }
    }

    override fun getStateFlow(): StateFlow<*> = helper.getStateFlow()

    override suspend fun <T> runSafelyWithHelper(block: suspend (IInterface) -> T): Result<T> = runCatching {
        if (!acquire()) {
            // Throwing inside runCatching turns a failed connect into a failed Result; the counter
            // was already incremented, so it is released before the throw.
            release()
            throw BinderException.NotConnected()
        }
        try {
            // getOrThrow rethrows the helper's failure, so runCatching records it; the finally
            // release runs first.
            helper.runSafelyWithHelper(block).getOrThrow()
        } finally {
            release()
        }
    }

    override fun <T> callMethod(method: (IInterface) -> T): T = helper.callMethod(method)

    fun isConnected(): Boolean = connected
}
