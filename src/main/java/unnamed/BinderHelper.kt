package unnamed

import android.os.IInterface
import kotlinx.coroutines.flow.StateFlow

/**
 * A bound service's binder: connecting, disconnecting and running code with it.
 */
interface BinderHelper {
    /** Connects; true when connected. */
    fun acquire(): Boolean

    fun release()

    suspend fun <T> runWithHelper(block: suspend (IInterface) -> T): T?

    suspend fun <T> runSafelyWithHelper(block: suspend (IInterface) -> T): Result<T>

    fun getStateFlow(): StateFlow<*>

    fun <T> callMethod(method: (IInterface) -> T): T
}
