package ru.weltarel.wolfy.tv.androidstb.util.events

/** The network became available or was lost */
data class NetworkStatusChangedEvent(val isNetworkConnected: Boolean)
