package ru.weltarel.wolfy.tv.androidstb.util.events

/** An application to launch was not found */
data class ExternalApplicationNotFoundEvent(val appIdString: String)
