package themes.beautiful

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import themes.beautiful.neon.fountain.light.MainActivity

/** Each job as a person runs it from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preferences file the app keeps its times and counts in.
     */
    private val prefs = app.getSharedPreferences("_pref", Context.MODE_PRIVATE)

    private fun MainActivity.started(): String = shadowOf(this).nextStartedActivity.dataString

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun clickYes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs what the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun relatedThemeOpensItsStorePageOrTheWebPage() {
        val activity = launch(catalogue())
        // Child 0 is the header, so child 1 is New.
        val row = activity.findViewById<RecyclerView>(R.id.rv_all).getChildAt(1)
        row.performClick()
        // With no browser, the market URI is opened.
        assertEquals("market://details?id=theme.new", activity.started())

        val browser = ComponentName("com.browser", "com.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // From here an intent no activity resolves throws, so the market URI fails and the https
        // page goes to the browser above.
        shadowOf(app).checkActivities(true)
        row.performClick()
        assertEquals("https://play.google.com/store/apps/details?id=theme.new", activity.started())
    }

    @Test
    fun applyStartsTheInstalledLauncher() {
        // Installed before launch so the button label reflects it.
        install("com.launcher")
        val activity = launch(catalogue())
        val button = activity.findViewById<Button>(R.id.btn_apply)
        assertEquals(activity.getString(R.string.btn_apply_now), button.text)

        button.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName("com.launcher", "com.launcher.Main"), intent.component)
        assertEquals(BuildConfig.APPLICATION_ID, intent.getStringExtra("package"))
        // apply_time feeds the review wait tested below.
        assertTrue(prefs.getLong("apply_time", 0) > 0)
    }

    @Test
    fun applyOffersTheStoreWhenTheLauncherIsMissing() {
        val activity = launch(catalogue())
        val button = activity.findViewById<Button>(R.id.btn_apply)
        assertEquals(activity.getString(R.string.btn_apply_now_), button.text)

        button.performClick()
        assertEquals(activity.getString(R.string.gp_desc), shadowOf(dialog()).message)
        clickYes()
        assertEquals("market://details?id=com.launcher", activity.started())
    }

    @Test
    fun emptyAnswerShowsTheEmptyRowAndApplyExplainsThenRetries() {
        // WebUtils state is static; emptied so no launcher is known after an empty answer.
        WebUtils.PACKAGE = ""
        val activity = launch("", cache = null)
        val rows = activity.findViewById<RecyclerView>(R.id.rv_all)
        // The header plus one empty row, a bare TextView.
        assertEquals(2, rows.childCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.more_related).visibility)
        assertTrue(rows.getChildAt(1) is TextView)

        val button = activity.findViewById<Button>(R.id.btn_apply)
        button.performClick()
        assertEquals(activity.getString(R.string.err_desc_other), shadowOf(dialog()).message)

        // With no active network the message changes to err_desc.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        button.performClick()
        assertEquals(activity.getString(R.string.err_desc), shadowOf(dialog()).message)
        // Written before Yes so the retry, again getting an empty answer, falls back to this
        // cache.
        File(activity.cacheDir, "beautiful").writeText(catalogue())
        clickYes()
        idleUntil { activity.rowNames().isNotEmpty() }
        assertEquals(listOf("New", "Mid", "Old"), activity.rowNames())
    }

    @Test
    fun screenshotsOpenFullScreenAndClose() {
        val activity = launch(catalogue())
        val strip = activity.findViewById<RecyclerView>(R.id.rv_screenshots)
        val full = activity.findViewById<View>(R.id.fl_full)
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        assertEquals(5, strip.childCount)

        strip.getChildAt(2).performClick()
        // The full view fades in; alpha 1 marks the end.
        idleUntil { full.alpha == 1f }
        assertEquals(View.VISIBLE, full.visibility)
        assertEquals(2, pager.currentItem)

        pager.getChildAt(0).performClick()
        idleUntil { full.visibility == View.INVISIBLE }

        strip.getChildAt(4).performClick()
        idleUntil { full.alpha == 1f }
        assertEquals(4, pager.currentItem)
        // Back first closes the full view; only a second back finishes.
        activity.onBackPressed()
        idleUntil { full.visibility == View.INVISIBLE }
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rateNowOpensThisAppsStorePage() {
        val activity = launch(catalogue())
        activity.findViewById<View>(R.id.ib_rate).performClick()
        assertEquals(activity.getString(R.string.review_title), shadowOf(dialog()).title)

        clickYes()
        assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID, activity.started())
        assertTrue(prefs.getLong("popup_time", 0) > 0)
        // Accepting counts as one alert.
        assertEquals(1, prefs.getInt("alert_count", 0))
    }

    @Test
    fun reviewOpensByItselfOnlyOnceTheWaitHasPassed() {
        val minute = 60 * 1000L
        // minutes since the last review alert, alerts so far, whether the theme was applied since
        for ((ago, count, applied, shown) in listOf(
            listOf(16L, 0, true, true), listOf(14L, 0, true, false), listOf(16L, 0, false, false),
            listOf(19 * 60L, 4, true, false), listOf(21 * 60L, 4, true, true))) {
            val now = System.currentTimeMillis()
            prefs.edit().putLong("popup_time", now - (ago as Long) * minute)
                .putLong("apply_time", if (applied as Boolean) now else 0).putInt("alert_count", count as Int).commit()
            launch(catalogue())
            assertEquals("$ago minutes, $count alerts", shown, ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true)
            // Dismissed so the next round does not see this dialog still showing.
            ShadowAlertDialog.getLatestAlertDialog()?.dismiss()
        }
    }

    @Test
    fun menuOpensPolicyShareAndUninstall() {
        val activity = launch(catalogue())
        fun choose(index: Int): Intent {
            activity.findViewById<View>(R.id.ib_more).performClick()
            assertEquals(activity.getString(R.string.context_header), shadowOf(dialog()).title)
            // Items in order: 0 policy, 1 share, 2 uninstall.
            dialog().listView.performItemClick(null, index, 0)
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals("https://policy.example/privacy", choose(0).dataString)

        val share = choose(1)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val url = "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID
        assertEquals(activity.getString(R.string.referral_text, url),
            share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        val uninstall = choose(2)
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:" + BuildConfig.APPLICATION_ID, uninstall.dataString)
    }
}
