package unnamed

import android.view.KeyEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.RequestExecuteJavascriptEvent

/**
 * Home-button handler: a home press reaches the page as the other remote keys do.
 */
abstract class HomeButtonHandler : BackgroundHelper {

    abstract fun unregisterSystemDialogReceiver()

    fun onHomePressed() {
        EventBusHelper.post(RequestExecuteJavascriptEvent("onAppKeyEvent(${KeyEvent.KEYCODE_HOME});"))
    }

    override fun release() = unregisterSystemDialogReceiver()

    override fun onUserLeave() = onHomePressed()
}
