package themes.beautiful

import android.app.Activity
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The catalogue's rules: what analyze makes of an answer, and the cache that init falls back on. */
@RunWith(RobolectricTestRunner::class)
class WebUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Records either the result or the error.
     */
    private class Answer : WebUtils.Callback {
        var names: List<String>? = null
        var header: Pair<Int, Float>? = null
        var failed = false

        override fun result(dl: Int, rt: Float, list: List<Model>) {
            header = dl to rt
            names = list.map { it.name }
        }

        override fun error() {
            failed = true
        }
    }

    private fun analyze(result: String) = Answer().also { WebUtils.analyze(app, result, it) }

    @Test
    fun analyzeSortsNewestFirstTakesOwnEntryAndLeavesOutInstalledThemes() {
        // Installed themes are left out of the list.
        install("theme.mid")
        val answer = analyze(catalogue())

        assertEquals(listOf("New", "Old"), answer.names)
        assertEquals(5000 to 4.5f, answer.header)
        assertEquals("com.launcher", WebUtils.PACKAGE)
        assertEquals("com.launcher.Main", WebUtils.CLASS)
    }

    @Test
    fun analyzeKeepsThemesDespiteABadSetAndFailsOnBadJson() {
        WebUtils.PACKAGE = ""
        // Neither "%%" nor a one-item pair sets the launcher, yet the themes still come through.
        val notBase64 = analyze(catalogue(set = "%%"))
        val notAPair = analyze(catalogue(set = Base64.getEncoder().encodeToString("""["one"]""".toByteArray())))
        assertEquals(listOf("New", "Mid", "Old"), notBase64.names)
        assertEquals(listOf("New", "Mid", "Old"), notAPair.names)
        assertEquals("", WebUtils.PACKAGE)

        val noOwnEntry = analyze("""{"themes":[{"name":"Only","packageName":"theme.only"}]}""")
        // With no own entry the header is 500 and 4.9.
        assertEquals(500 to 4.9f, noOwnEntry.header)

        assertTrue(analyze("not json").failed)
    }

    @Test
    fun initReadsTheCacheWhenTheFetchGivesNothing() {
        // An empty answer makes init fall back on the cache.
        val server = CatalogueServer("")
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        File(activity.cacheDir, "beautiful").writeText(catalogue())
        val answer = Answer()
        WebUtils.init(activity, answer)

        idleUntil { answer.names != null }
        // One request only, then the cache.
        assertEquals(1, server.hits)
        assertEquals(listOf("New", "Mid", "Old"), answer.names)
    }
}
