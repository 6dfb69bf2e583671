package ru.weltarel.wolfy.tv.androidstb.util.events

/** The portal page reported that it initialized */
class PortalInitializationCompleteEvent
