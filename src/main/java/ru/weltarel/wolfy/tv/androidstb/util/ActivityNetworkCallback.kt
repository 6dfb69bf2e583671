/*
 * Turns system connectivity callbacks into NetworkStatusChangedEvent posts on the event bus, so
 * listeners learn whether the internet can be reached. NetworkChangeTracker creates it and hands
 * it to requestNetwork. onAvailable posts true and onLost posts false. onCapabilitiesChanged posts
 * true only when the network both offers internet and counts as connected.
 */
package ru.weltarel.wolfy.tv.androidstb.util

import android.annotation.TargetApi
import android.app.Activity
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

import ru.weltarel.wolfy.tv.androidstb.util.events.NetworkStatusChangedEvent

import unnamed.EventBusHelper
import unnamed.Logger

class ActivityNetworkCallback(private val activity: Activity) : ConnectivityManager.NetworkCallback() {

    @TargetApi(23)
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        EventBusHelper.post(NetworkStatusChangedEvent(true))
    }

    @TargetApi(23)
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities)
        val hasInternetCapability = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // On API 23 and up, the system's validated flag decides. Below that, NetworkChangeTracker
        // reads the active network info, with the activity as context.
        val hasConnection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        else
            NetworkChangeTracker.isConnected(activity)
        val hasInternet = hasInternetCapability && hasConnection
        // Only logged; being unmetered does not change the posted event.
        val unmeteredBandwith = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        EventBusHelper.post(NetworkStatusChangedEvent(hasInternet))
        Logger.debug("onCapabilitiesChanged: NET_CAPABILITY_NOT_METERED - $unmeteredBandwith. HAS_INTERNET - $hasInternet")
    }

    @TargetApi(21)
    override fun onLost(network: Network) {
        super.onLost(network)
        EventBusHelper.post(NetworkStatusChangedEvent(false))
    }
}
