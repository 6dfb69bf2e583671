package ru.weltarel.wolfy.tv.androidstb.util.events

/** Request to hide the system bars after a delay */
data class HideUiEvent(val delayMillis: Int)
