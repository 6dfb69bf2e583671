package unnamed

import android.app.Activity
import ru.weltarel.wolfy.tv.androidstb.util.homebutton.HomeButtonHandlerAndroid11AndPrevious

class BackgroundHelperFactory {
    companion object {
        fun create(activity: Activity): BackgroundHelper = HomeButtonHandlerAndroid11AndPrevious(activity)
    }
}
