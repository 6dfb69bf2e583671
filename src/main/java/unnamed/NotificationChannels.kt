/*
 * Creates the app-update notification channel, so notifications built on APP_UPDATE_CHANNEL can be
 * posted on Android O and later. Earlier versions have no channels, so setup does nothing there.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import ru.weltarel.wolfy.tv.androidstb.R

object NotificationChannels {
    const val APP_UPDATE_CHANNEL = "app_apk_update_channel"

    /** Creates the app's notification channels (Android O and later). */
    @JvmStatic
    fun setup(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.getNotificationManager(context).createNotificationChannel(
                NotificationChannel(APP_UPDATE_CHANNEL, context.getString(R.string.appupdate_channel), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }
}
