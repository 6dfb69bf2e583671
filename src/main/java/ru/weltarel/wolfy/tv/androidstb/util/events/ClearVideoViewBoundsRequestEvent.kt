package ru.weltarel.wolfy.tv.androidstb.util.events

/** Request to give the video the whole screen again */
class ClearVideoViewBoundsRequestEvent
