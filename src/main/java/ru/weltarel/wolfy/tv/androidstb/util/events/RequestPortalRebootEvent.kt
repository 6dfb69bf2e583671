package ru.weltarel.wolfy.tv.androidstb.util.events

/** Request to load the portal anew */
class RequestPortalRebootEvent
