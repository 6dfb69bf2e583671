package unnamed

import android.view.KeyEvent
import android.view.MotionEvent
import androidx.core.util.Consumer
import kotlin.math.abs

/**
 * Turns joystick hat and stick motion into the D-pad keys a remote sends.
 */
object JoystickKeyMapper {
    /**
     * Half deflection; readings between -0.5 and 0.5 count as rest.
     */
    private const val THRESHOLD = 0.5f

    /** Hands the consumer a DOWN and an UP of the D-pad key the motion points to, if any. */
    @JvmStatic
    fun dispatch(event: MotionEvent, consumer: Consumer<KeyEvent>) {
        val x = axis(event, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_X)
        val y = axis(event, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_Y)
        // Horizontal wins: x = -0.7 with y = 0.8 gives DPAD_LEFT.
        val keyCode = when {
            x <= -THRESHOLD -> KeyEvent.KEYCODE_DPAD_LEFT
            x >= THRESHOLD -> KeyEvent.KEYCODE_DPAD_RIGHT
            y <= -THRESHOLD -> KeyEvent.KEYCODE_DPAD_UP
            y >= THRESHOLD -> KeyEvent.KEYCODE_DPAD_DOWN
            else -> return
        }
        val time = event.eventTime
        // Down and up share the motion's time, so each call sends one complete press.
        consumer.accept(KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0))
        consumer.accept(KeyEvent(time, time, KeyEvent.ACTION_UP, keyCode, 0))
    }

    /** The hat's value where it is pressed, else the stick's. */
    private fun axis(event: MotionEvent, hatAxis: Int, stickAxis: Int): Float {
        val hat = event.getAxisValue(hatAxis)
        return if (abs(hat) >= THRESHOLD) hat else event.getAxisValue(stickAxis)
    }
}
