package themes.beautiful

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.util.CoilContentProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.time.Duration
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import themes.beautiful.neon.fountain.light.MainActivity

/**
 * Base64 of a JSON pair, launcher package then class; analyze stores them in WebUtils.PACKAGE and
 * WebUtils.CLASS.
 */
val LAUNCHER_SET: String = Base64.getEncoder().encodeToString("""["com.launcher","com.launcher.Main"]""".toByteArray())

/**
 * Own carries this app's package, so it fills the header and is left out of the rows; the rest
 * sort by time, newest first: New, Mid, Old.
 */
const val THEMES = """[{"name":"Own","packageName":"themes.beautiful.neon.fountain.light","downloads":5000,"rating":4.5},
    {"name":"Old","packageName":"theme.old","urlThumb":"file:///android_asset/banner.webp","time":1},
    {"name":"New","packageName":"theme.new","time":3},{"name":"Mid","packageName":"theme.mid","time":2}]"""

fun catalogue(set: String = LAUNCHER_SET) = """{"set":"$set","themes":$THEMES}"""

/** A key for 127.0.0.1 made by the JDK's keytool, which clients here trust as a device trusts the catalogue's. */
val TLS: SSLContext by lazy {
    // Only the free name is kept; keytool writes the store there.
    val store = File.createTempFile("catalogue", ".p12").apply { delete() }
    val password = "catalogue".toCharArray()
    // waitFor comes first because the store exists only once keytool exits.
    ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA",
        "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", store.path, "-storepass", "catalogue").start().waitFor()
    val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
    SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        // Connections opened after this, the app's fetch among them, trust the key above.
        HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
    }
}

/** A loopback HTTPS server that WebUtils.LIST_URL, keeping its scheme and path, points at, answering [body] and counting the requests. */
class CatalogueServer(body: String) {
    var hits = 0

    /**
     * Port 0 takes a free port, read back after start.
     */
    val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(TLS)
        createContext("/") { exchange ->
            hits++
            val bytes = body.toByteArray()
            // -1 sends no body for an empty answer; 0 would mean chunked.
            exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
        // Query and fragment are dropped; each server rewrites the URL, so the newest one answers.
        WebUtils.LIST_URL = URI(WebUtils.LIST_URL).let { URI(it.scheme, null, "127.0.0.1", address.port, it.path, null, null) }.toString()
    }
}

/** Starts MainActivity as Android would, with the catalogue served and, unless null, in the cache, and waits for it. */
fun launch(body: String, cache: String? = body): MainActivity {
    Robolectric.setupContentProvider(CoilContentProvider::class.java)
    CatalogueServer(body)
    cache?.let { File(RuntimeEnvironment.getApplication().cacheDir, "beautiful").writeText(it) }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val adapter = activity.findViewById<RecyclerView>(R.id.rv_all).adapter as AppRepository.AllAdapter
    idleUntil { !adapter.loading }
    return activity
}

/** Reports [pack] as installed, as a device's package manager would. */
fun install(pack: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
    packageName = pack
    applicationInfo = ApplicationInfo().apply { packageName = pack }
})

/**
 * Up to 200 rounds of 20 ms on the looper plus 20 ms of real sleep, about 8 s, so work off the
 * main thread can finish.
 */
fun idleUntil(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/**
 * Child 0 is skipped, and rows with no name view drop out.
 */
fun MainActivity.rowNames() = findViewById<RecyclerView>(R.id.rv_all).let { rv ->
    (1 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(R.id.name)?.text?.toString() }
}
