package ru.weltarel.wolfy.tv.androidstb.util.events

/** Request to bring a layer of the player screen to the front */
data class BringToFrontRequestEvent(val viewLayer: ViewLayer) {
    enum class ViewLayer {
        VIDEO,
        PORTAL
    }
}
