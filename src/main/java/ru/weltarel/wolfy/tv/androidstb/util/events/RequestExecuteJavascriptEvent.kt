package ru.weltarel.wolfy.tv.androidstb.util.events

/** Request to run a script on the portal page */
data class RequestExecuteJavascriptEvent(val command: String)
