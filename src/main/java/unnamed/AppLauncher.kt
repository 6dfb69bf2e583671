package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import ru.weltarel.wolfy.tv.androidstb.util.events.ExternalApplicationNotFoundEvent

object AppLauncher {

    /** Starts the app; when nothing handles its intent the player screen is told. */
    @JvmStatic
    fun launch(app: LauncherApp, activity: Activity) {
        try {
            activity.startActivity(app.intent)
        } catch (e: ActivityNotFoundException) {
            EventBusHelper.post(ExternalApplicationNotFoundEvent(app.intent.component?.packageName ?: app.intent.`package` ?: app.label))
        }
    }
}
