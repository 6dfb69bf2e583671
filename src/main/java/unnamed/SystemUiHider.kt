/*
 * After a delay, switches a view's system UI flags to immersive full screen, unless the activity
 * is finishing by then.
 */
package unnamed

import android.app.Activity
import android.view.View

/**
 * Hides the system bars of a full-screen activity.
 */
class SystemUiHider(private val activity: Activity) {

    @Suppress("DEPRECATION")
    fun hideDelayed(view: View, delayMillis: Long) {
        view.postDelayed({
            if (!activity.isFinishing) {
                // Sticky immersive mode lets a swipe show the bars briefly before they hide again,
                // and the LAYOUT flags lay content out as if the bars were absent.
                view.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            }
        }, delayMillis)
    }
}
