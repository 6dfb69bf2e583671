package ru.weltarel.wolfy.tv.androidstb.util.events

/** Request to change the portal's opacity */
data class SetWebViewAlphaLevelEvent(val alphaLevel: Float)
