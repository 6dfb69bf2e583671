package unnamed

import android.view.KeyEvent

/**
 * Translates keyboard and gamepad keys into the remote keys they stand for.
 */
class KeyEventMapper {
    companion object {
        /** The event to dispatch, or null for a key that must go nowhere. */
        fun map(event: KeyEvent): KeyEvent? {
            // Only these keys are rewritten; every other key comes back as the same event object.
            val remoteKeyCode = when (event.keyCode) {
                KeyEvent.KEYCODE_UNKNOWN -> return null
                KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_BUTTON_B -> KeyEvent.KEYCODE_BACK
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> KeyEvent.KEYCODE_DPAD_CENTER
                else -> return event
            }
            // The copy keeps every field of the event except its key code.
            return KeyEvent(
                event.downTime, event.eventTime, event.action, remoteKeyCode, event.repeatCount,
                event.metaState, event.deviceId, event.scanCode, event.flags, event.source
            )
        }
    }
}
