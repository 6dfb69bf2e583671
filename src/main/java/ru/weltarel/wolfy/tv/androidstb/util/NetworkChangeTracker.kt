/*
 * Watches network changes for an activity and reports each one as a NetworkStatusChangedEvent.
 * Building it registers a listener at once. On Lollipop and up this is a network request backed by
 * ActivityNetworkCallback, and if that request throws SecurityException it falls back to a
 * CONNECTIVITY_ACTION broadcast receiver. Below Lollipop only the receiver is used. Both paths
 * rely on the companion's isConnected to read the active network. unregister releases whichever
 * listener is held in the two fields.
 */
package ru.weltarel.wolfy.tv.androidstb.util

import android.annotation.TargetApi
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import ru.weltarel.wolfy.tv.androidstb.util.events.NetworkStatusChangedEvent

import unnamed.EventBusHelper
import unnamed.Logger
import unnamed.TrackerCleanup

class NetworkChangeTracker(activity: Activity) {

    companion object {
        /**
         * Returns the Wi-Fi, mobile or Ethernet type constant of the active network. It returns -1
         * when there is no active network or its type is any other kind. Only the debug log uses
         * this.
         */
        private fun getConnectionType(context: Context): Int {
            var result = -1
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.activeNetworkInfo?.let { info ->
                when (info.type) {
                    ConnectivityManager.TYPE_WIFI -> result = ConnectivityManager.TYPE_WIFI
                    ConnectivityManager.TYPE_MOBILE -> result = ConnectivityManager.TYPE_MOBILE
                    ConnectivityManager.TYPE_ETHERNET -> result = ConnectivityManager.TYPE_ETHERNET
                }
            }
            return result
        }

        /**
         * True while the active network is connected or still connecting. With no active network
         * the result stays false.
         */
        fun isConnected(context: Context): Boolean {
            var result = false
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            cm.activeNetworkInfo?.let { info ->
                result = info.isConnectedOrConnecting
                Logger.debug("activeNetwork: isConnected - $result")
                Logger.debug("activeNetwork: connectivityType - ${getConnectionType(context)}")
            }

            return result
        }
    }

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var receiver: BroadcastReceiver? = null

    init {
        register(activity)
    }

    @TargetApi(21)
    private fun registerNetworkCallback(activity: Activity) {
        // Asks for an internet-capable network reachable over Wi-Fi, cellular or Ethernet
        // transport.
        val networkRequestBuilder = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        networkCallback = ActivityNetworkCallback(activity)
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            networkCallback?.let {
                connectivityManager.requestNetwork(networkRequestBuilder.build(), it)
            }
        } catch (e: SecurityException) {
            // Without permission to request a network, fall back to the connectivity broadcast
            registerReceiver(activity)
        }

    }

    private fun registerReceiver(activity: Activity) {
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null context counts as no internet, so the receiver still posts a false event.
                val hasInternet = context != null && isConnected(context)
                EventBusHelper.post(NetworkStatusChangedEvent(hasInternet))
            }
        }
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        activity.registerReceiver(receiver, filter)
    }

    fun register(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerNetworkCallback(activity)
        } else {
            registerReceiver(activity)
        }
    }

    fun unregister(activity: Activity) {
        TrackerCleanup.instance.run()
        // The receiver is unregistered on every API level, since it is also the fallback when the
        // network request was refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The field is cleared only when unregistering succeeds. An IllegalArgumentException,
            // such as for a callback that is not registered, is caught and ignored.
            networkCallback?.let {
                try {
                    val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    connectivityManager.unregisterNetworkCallback(it)
                    networkCallback = null
                } catch (e: IllegalArgumentException) {
                }

            }
        }
        // The receiver follows the same rule: it is set to null only after unregisterReceiver
        // succeeds, and an IllegalArgumentException is ignored.
        receiver?.let {
            try {
                activity.unregisterReceiver(it)
                receiver = null
            } catch (e: IllegalArgumentException) {
            }
        }
    }

}
