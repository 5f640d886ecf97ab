/*
 * A Kotlin object that answers connectivity questions from the active NetworkInfo each time one is
 * asked. networkQuality is the exception: it only changes when onConnectivityChanged is called,
 * and stays at 1 until the first call.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

/**
 * Connectivity state from ConnectivityManager. networkQuality is 0 (no connection or 2G),
 * 1 (3G or unknown) or 2 (Wi-Fi, Ethernet, LTE or newer), refreshed on every connectivity change.
 */
@Suppress("DEPRECATION")
object NetworkMonitor {

    /**
     * JvmStatic gives Java a static getNetworkQuality() without going through INSTANCE.
     */
    @JvmStatic
    var networkQuality = 1
        private set

    /**
     * The same 0 to 2 scale as networkQuality.
     */
    @JvmStatic
    fun getNetworkSpeed() = networkQuality

    @JvmStatic
    fun onConnectivityChanged(context: Context, intent: Intent) {
        val info = activeNetwork(context)
        // Order matters: Wi-Fi and Ethernet score 2 before the mobile check, and any other type
        // that is not mobile scores 1.
        networkQuality = when {
            info == null || !info.isConnected -> 0
            info.type == ConnectivityManager.TYPE_WIFI || info.type == ConnectivityManager.TYPE_ETHERNET -> 2
            info.type != ConnectivityManager.TYPE_MOBILE -> 1
            else -> when (info.subtype) {
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> 0
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR,
                TelephonyManager.NETWORK_TYPE_IWLAN -> 2
                else -> 1
            }
        }
    }

    /**
     * Connected, or connecting.
     */
    @JvmStatic
    fun isOnline(context: Context) = activeNetwork(context)?.isConnectedOrConnecting == true

    /**
     * Unlike isOnline, a network that is still connecting counts as not connected.
     */
    @JvmStatic
    fun isConnected(context: Context) = activeNetwork(context)?.isConnected == true

    @JvmStatic
    fun isOnWifi(context: Context): Boolean {
        val info = activeNetwork(context)
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * A null active network makes isOnline, isConnected and isOnWifi report false and sets
     * networkQuality to 0.
     */
    private fun activeNetwork(context: Context): NetworkInfo? =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
}
