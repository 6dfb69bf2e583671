package ru.weltarel.wolfy.tv.androidstb.util.events

/** Request to tell the user that the network is lost */
class ShowNetworkErrorMessageEvent
