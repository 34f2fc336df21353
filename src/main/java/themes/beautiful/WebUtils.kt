package themes.beautiful

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.File
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object WebUtils {

    private var service: ExecutorService? = null
    internal var PACKAGE: String? = ""
    internal var CLASS: String? = ""
    internal var LIST_URL = "https://203.0.113.10/list/beautiful.json"

    private var lastTime = 0L

    internal fun init(activity: Activity, callback: Callback) {
        if (service == null) {
            service = Executors.newSingleThreadExecutor()
        }
        service?.submit(Runnable {
            var result = ""
            val file = File(activity.cacheDir, "beautiful")
            // Refresh the cached list from the network at most once an hour
            if (System.currentTimeMillis() - lastTime > 60L * 60L * 1000L) {
                if (activity.applicationContext.isNetworkConnected()) {
                    try {
                        result = URL(LIST_URL).openConnection().run {
                            connectTimeout = 15000
                            readTimeout = 15000
                            getInputStream().bufferedReader().use { it.readText() }
                        }
                        try {
                            if (result.isNotBlank()) {
                                file.writeText(result)
                                lastTime = System.currentTimeMillis()
                            }
                        } catch (e: Exception) {
                        }
                    } catch (e: Exception) {
                    }
                }
            }
            if (result.isBlank() && file.exists()) {
                result = file.readText()
            }
            if (result.isBlank()) {
                callback.error()
                return@Runnable
            }
            analyze(activity.applicationContext, result, callback)
        })
    }

    fun analyze(context: Context, result: String, callback: Callback) {
        try {
            val json = JSONObject(result)
            try {
                val res = String(Base64.decode(json.getString("set"), Base64.DEFAULT))
                val array = JSONArray(res)
                if (array.length() == 2) {
                    PACKAGE = array.getString(0)
                    CLASS = array.getString(1)
                }
                Log.e(PACKAGE, CLASS!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val list = ArrayList<Model>()
            var dl = 500
            var rt = 4.9f
            json.optJSONArray("themes")?.let {
                for (index in 0 until it.length()) {
                    it.optJSONObject(index)?.let { obj ->
                        val model = parseModel(obj)
                        if (model.packName == "themes.beautiful.neon.fountain.light") {
                            dl = model.downloads
                            rt = model.rating
                        } else if (!context.isInstalled(model.packName)) {
                            list.add(model)
                        }
                    }
                }
            }
            if (list.size > 1) {
                list.sortByDescending { it.time }
            }
            callback.result(dl, rt, list)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.error()
        }
    }

    private fun parseModel(json: JSONObject) = Model(
            json.optString("name"),
            json.optString("packageName"),
            json.optString("urlThumb"),
            json.optString("urlDownload"),
            json.optInt("downloads", 500),
            json.optLong("time", 500L),
            json.optDouble("rating", 4.9).toFloat()
    )

    interface Callback {
        fun result(dl: Int, rt: Float, list: List<Model>)
        fun error()
    }
}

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
