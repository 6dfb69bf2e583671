/*
 * Keeps TV feed content in sync, but only when isFeedsEnabled allows it. scheduleFeedsUpdate
 * enqueues a unique periodic WorkManager request. WorkManager then builds this worker and calls
 * doWork, which runs syncFeeds and so ContentSync. startFeedsUpdate skips WorkManager and runs
 * WatchNextSync once on the IO dispatcher. The paths share nothing but the Context passed in.
 */
package ru.weltarel.wolfy.tv.androidstb.feeds

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import ru.weltarel.wolfy.tv.androidstb.R
import unnamed.ContentSync
import unnamed.TvDeviceHelper
import unnamed.WatchNextSync

/**
 * WorkManager builds this worker from the class given in scheduleFeedsUpdate, so it needs this
 * two-argument constructor.
 */
class FeedsUpdateWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {


    override suspend fun doWork(): Result {
        try {
            // syncFeeds catches and logs its own exceptions, so a skipped or failed sync still
            // reaches Result.success below.
            syncFeeds(applicationContext)
        } catch (e: Exception) {
            Log.e("FeedsUpdateWorker", "Work executing request", e)
            return Result.failure()
        }

        try {
            Log.d("FeedsUpdateWorker", "Work request executed successfully")
        } catch (e: Exception) {
            Log.e("FeedsUpdateWorker", "Work executing request", e)
            return Result.failure()
        }

        return Result.success()
    }

    companion object {
        fun isFeedsEnabled(context: Context): Boolean {
            // The && short-circuits, so the device check runs only when the enable_feeds resource
            // is true. Both must hold before anything is scheduled or synced.
            return context.resources.getBoolean(R.bool.enable_feeds) && TvDeviceHelper.isOreoOrLaterTv(
                context
            )
        }

        private suspend fun syncFeeds(context: Context) {
            try {
                if (isFeedsEnabled(context)) {
                    ContentSync(context).sync()
                } else {
                    Log.i("FeedsUpdateWorker", "Feeds are disabled or unsupported")
                }
            } catch (e: Exception) {
                Log.e("FeedsUpdateWorker", e.toString())
            }
        }

        fun scheduleFeedsUpdate(context: Context) {
            try {
                if (isFeedsEnabled(context)) {
                    // Fifteen minutes is WorkManager's minimum periodic interval, and each run
                    // waits until a network connection is available.
                    val workRequest = PeriodicWorkRequest.Builder(
                        FeedsUpdateWorker::class.java,
                        15,
                        TimeUnit.MINUTES // Interval to repeat
                    )

                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        )
                        .build()

                    // KEEP leaves an already enqueued FeedsUpdateWork in place and drops this
                    // request, so repeated calls do not reset its period.
                    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                        "FeedsUpdateWork",
                        ExistingPeriodicWorkPolicy.KEEP,
                        workRequest
                    )
                } else {
                    Log.i("FeedsUpdateWorker", "Feeds are disabled or unsupported")
                }
            } catch (e: Exception) {
                Log.e("FeedsUpdateWorker", e.toString())
            }
        }

        /**
         * Runs one immediate sync outside WorkManager, through WatchNextSync rather than the worker's
         * ContentSync path.
         */
        fun startFeedsUpdate(context: Context) {
            // Run the code in a background thread
            CoroutineScope(Dispatchers.IO).launch {
                // The new scope is tied to no lifecycle, so the caller returns at once and neither
                // awaits nor cancels this job.
                try {
                    if (isFeedsEnabled(context)) {
                        WatchNextSync(context).syncFeed()
                    } else {
                        Log.i("FeedsUpdateWorker", "Feeds are disabled or unsupported")
                    }
                } catch (e: Exception) {
                    Log.e("FeedsUpdateWorker", e.toString())
                }
            }

        }


    }
}
