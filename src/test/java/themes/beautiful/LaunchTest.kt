package themes.beautiful

import android.widget.RatingBar
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity fetches the catalogue from a loopback server and shows it. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchShowsCatalogue() {
        // With no cache, every row comes from the server.
        val activity = launch(catalogue(), cache = null)

        // Own is left out and the rest sort newest first.
        assertEquals(listOf("New", "Mid", "Old"), activity.rowNames())
        // 5000 downloads show as "5000+".
        assertEquals("5000+", activity.findViewById<TextView>(R.id.downloads).text.toString())
        assertEquals("4.5", activity.findViewById<TextView>(R.id.rating).text.toString())
        assertEquals(4.5f, activity.findViewById<RatingBar>(R.id.rating_bar).rating)
        // The fetched answer is cached verbatim.
        assertEquals(catalogue(), File(activity.cacheDir, "beautiful").readText())
    }
}
