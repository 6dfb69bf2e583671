package unnamed

import android.os.IInterface

/**
 * Runs code with a binder that stays connected for the time of the call.
 */
interface BinderGuard {
    suspend fun <T> runWithBinder(block: (IInterface) -> T): T?

    suspend fun <T> runSafely(block: (IInterface) -> T): Result<T>
}
