package ru.weltarel.wolfy.tv.androidstb

import android.os.IInterface
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import unnamed.BinderConnection
import unnamed.BinderHelper

/** A bound service's helper, as BinderConnection's caller hands it in: it counts the connections. */
class CountingBinderHelper : BinderHelper {
    val connects = AtomicInteger()
    val disconnects = AtomicInteger()
    /**
     * When false, acquire still counts the attempt but reports failure.
     */
    var connectable = true

    override fun acquire(): Boolean {
        connects.incrementAndGet()
        return connectable
    }

    override fun release() {
        disconnects.incrementAndGet()
    }

    /**
     * No service exists behind this helper: calls give null, a failed Result or an exception.
     */
    override suspend fun <T> runWithHelper(block: suspend (IInterface) -> T): T? = null

    override suspend fun <T> runSafelyWithHelper(block: suspend (IInterface) -> T): Result<T> =
        Result.failure(IllegalStateException("no service"))

    /**
     * A new flow on each call, holding the connect count at that moment.
     */
    override fun getStateFlow(): StateFlow<*> = MutableStateFlow(connects.get())

    override fun <T> callMethod(method: (IInterface) -> T): T = throw IllegalStateException("no service")

    /** A call of each kind through [connection], as a caller's coroutine makes them: their answers. */
    fun callThrough(connection: BinderConnection): List<Any?> = runBlocking {
        listOf(connection.runWithHelper { it }, connection.runSafelyWithHelper { it }.isFailure)
    }
}
