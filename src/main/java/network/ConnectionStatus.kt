package network

import android.content.Context
import android.net.ConnectivityManager
import com.zoho.livechat.android.ZohoLiveChat

/** Whether the device has a connected network. */
object ConnectionStatus {

    /** False when the library has no application context or no network is connected. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val context = ZohoLiveChat.getApplicationManager()?.application ?: return false
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }
}
