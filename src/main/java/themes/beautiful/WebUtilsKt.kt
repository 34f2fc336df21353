package themes.beautiful

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

internal fun Context.isInstalled(packageName: String): Boolean {
    return try {
        packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).enabled
    } catch (e: Exception) {
        false
    }
}

internal fun Context.isNetworkConnected(): Boolean {
    try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm!!.activeNetwork ?: return false
            val nc = cm.getNetworkCapabilities(network)
            return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        } else {
            val networkInfo = cm!!.activeNetworkInfo ?: return false
            return networkInfo.isConnected
        }
    } catch (e: Exception) {
        return false
    }
}
