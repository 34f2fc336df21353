/*
 * Drives the main screen of a theme app: a two-column list with a header card and related-theme
 * tiles, plus a full-screen screenshot pager that fades in over the list. onCreate must run first,
 * because it binds the views that the other methods use and starts loading through init. The
 * header's buttons call back into the repository to apply the theme, ask for a review or open the
 * context menu. The review prompt is paced by three shared-preference values: the last apply time,
 * the last popup time and the alert count. A single animating flag and counter are shared by the
 * fade-in and fade-out paths.
 */
package themes.beautiful

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import coil.Coil
import coil.request.LoadRequestBuilder

import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.adsbase.StartAppAd

class AppRepository(internal val activity: Activity)
{
    /**
     * True while a fade of viewFrame is running, so openAt, closeBy and onBackPressed do not start
     * a second animation on top of it. It is reset only in the animation end listeners.
     */
    private var animating = false

    /**
     * Counts closes of the full-screen pager by back press or tap. It is shared by both paths, so
     * the ad cadence depends on how the two are mixed.
     */
    private var counter = 0

    /**
     * Set by onDestroy so that showReviewAlert does not post a dialog for an activity that is
     * gone.
     */
    internal var destroyed = false

    /**
     * Computed once in onCreate from the saved apply and popup times. It is cleared whenever the
     * review dialog is requested.
     */
    internal var shouldShowRate = false

    /**
     * Kept as a property so code outside onCreate can push loaded data into the list through
     * setItems or onError.
     */
    internal lateinit var adapter: AllAdapter

    private lateinit var pager: ViewPager

    /**
     * Overlay that holds the pager. Its visibility tells whether the full-screen view is open.
     */
    private lateinit var viewFrame: FrameLayout

    /**
     * Must run before any other method, because it initialises the lateinit pager, viewFrame and
     * adapter that they dereference.
     */
    fun onCreate(savedInstanceState: Bundle?)
    {
        val config = SplashConfig.getDefaultSplashConfig()
        config.setTheme(SplashConfig.Theme.GLOOMY)
        StartAppAd.showSplash(activity, savedInstanceState, config)

        activity.setContentView(R.layout.activity_scrolling)

        viewFrame = activity.findViewById(R.id.fl_full)
        pager = activity.findViewById(R.id.pager)
        pager.adapter = PageAdapter(this)

        val rvAll = activity.findViewById<RecyclerView>(R.id.rv_all)
        adapter = AllAdapter(this)

        val manager = GridLayoutManager(activity, 2)
        // The grid has two spans. How wide each row is comes from this lookup.
        manager.spanSizeLookup = AppRepositoryOnCreateSpanSizeLookup()

        rvAll.layoutManager = manager
        rvAll.adapter = adapter

        val pref: SharedPreferences =
            activity.getSharedPreferences("_pref", Application.MODE_PRIVATE)

        val applyTime = pref.getLong("apply_time", 0)
        val popUpTime = pref.getLong("popup_time", 0)
        val alertCount = pref.getInt("alert_count", 0)

        // The prompt is considered only if the theme was applied after the last review popup was
        // accepted. A never-applied install (0 > 0 is false) is skipped.
        if (applyTime > popUpTime)
        {
            // Wait at least 15 minutes before asking again
            val threshold = 15 * 60 * 1000L

            // After more than three alerts, wait five hours per alert
            val perAlertThreshold = 5 * 60 * 60 * 1000L

            // With alertCount 2 the wait is 900,000 ms (15 minutes). With alertCount 4 it is 4 ×
            // 18,000,000 = 72,000,000 ms (20 hours), so the gap grows with every accepted prompt
            // past the third.
            val wait = if (alertCount > 3) perAlertThreshold * alertCount else threshold

            // Measured from popUpTime, not from applyTime. A first-time user with popUpTime 0
            // therefore always passes the check.
            shouldShowRate = (System.currentTimeMillis() - popUpTime) > wait
        }

        init()
    }

    /**
     * Launches the target app with this theme, or explains why it can't. A missing package ends in
     * an error dialog, an install that can't be launched offers the store, and a successful launch
     * stamps apply_time for the review pacing in onCreate.
     */
    private fun apply()
    {
        val pack = WebUtils.PACKAGE

        // No package known yet. The dialog differs by connectivity: when online only an OK is
        // offered, and when offline the user can retry the lookup through init.
        if (pack.isNullOrBlank())
        {
            if (activity.applicationContext.isNetworkConnected())
            {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.err_title)
                    .setMessage(R.string.err_desc_other)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show()
                return
            }

            AlertDialog.Builder(activity)
                .setTitle(R.string.err_title)
                .setMessage(R.string.err_desc)
                .setPositiveButton(R.string.err_yes) { _, _ -> init() }
                .setNegativeButton(R.string.err_no, null)
                .create()
                .show()
            return
        }

        // Only an installed package is launched directly. Otherwise the user is offered a store
        // page for it.
        if (activity.isInstalled(pack))
        {
            try
            {
                val intent = Intent(Intent.ACTION_VIEW)

                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                // Try to invoke the intent.
                // Initializing the Component name using the Package Name of the APK Source and
                // Class name of APK Main Activity.
                // This is done to set the Component of the Intent to open the APK source Main activity
                intent.setClassName(pack, WebUtils.CLASS!!)

                // Pass this theme's package name
                intent.putExtra("package", BuildConfig.APPLICATION_ID)

                // And finally start the activity
                activity.startActivity(intent)

                // Written only after startActivity returns without throwing, so a failed launch
                // does not count as an apply.
                activity.getSharedPreferences("_pref", Application.MODE_PRIVATE).edit()
                    .putLong("apply_time", System.currentTimeMillis())
                    .apply()
            }

            catch (e: Exception)
            {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.gp_title)
                    .setMessage(R.string.gp_desc)
                    .setPositiveButton(R.string.gp_yes) { _, _ -> playStore(pack) }
                    .setNegativeButton(R.string.gp_no, null)
                    .create()
                    .show()
            }
        }

        else
        {
            AlertDialog.Builder(activity)
                .setTitle(R.string.gp_title)
                .setMessage(R.string.gp_desc)
                .setPositiveButton(R.string.gp_yes) { _, _ -> playStore(pack) }
                .setNegativeButton(R.string.gp_no, null)
                .create()
                .show()
        }
    }

    /**
     * ContextMenu is nullable here. Inflating into a null menu is left to the framework, while the
     * header title is set only when a menu exists.
     */
    fun onCreateContextMenu(menu: ContextMenu?)
    {
        activity.menuInflater.inflate(R.menu.menu_scrolling, menu)

        menu?.setHeaderTitle(R.string.context_header)
    }

    // Handles the context menu item clicks
    fun onContextItemSelected(item: MenuItem): Boolean
    {
        // Every known item returns true, even when its activity could not be started, because
        // failures are swallowed silently. Unknown ids return false so the caller can handle them.
        return when (item.itemId)
        {
            R.id.action_policy ->
            {
                try
                {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://policy.example/privacy")
                        )
                    )
                }

                catch (ignored: Exception)
                {
                }

                true
            }

            R.id.action_share ->
            {
                try
                {
                    val url = "https://play.google.com/store/apps/details?id=" +
                            BuildConfig.APPLICATION_ID

                    activity.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT,
                                    activity.getString(R.string.referral_text, url)
                                ),
                            "Share..."
                        )
                    )
                }

                catch (ignored: Exception)
                {
                }

                true
            }

            R.id.action_uninstall ->
            {
                try
                {
                    activity.startActivity(
                        Intent(Intent.ACTION_DELETE,
                            Uri.parse("package:" + BuildConfig.APPLICATION_ID))
                    )
                }

                catch (ignored: Exception)
                {
                }

                true
            }

            else -> false
        }
    }

    /**
     * Clearing the flag first means the prompt is dropped for this session even when the activity
     * is already destroyed and nothing is shown.
     */
    fun showReviewAlert()
    {
        shouldShowRate = false

        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.review_title)
            .setMessage(R.string.review_desc)
            .setPositiveButton(R.string.review_now) { _, _ -> rateFromPopUp() }
            .setNegativeButton(R.string.review_later, null)
            .create()

        if (destroyed)
            return

        // The dialog is handed to a runnable on the UI thread, so the method may be called off the
        // main thread.
        activity.runOnUiThread(AppRepositoryReviewAlertRunnable(dialog))
    }

    /**
     * Recording popup_time moves it past apply_time, which disables the onCreate check until the
     * next apply. The incremented alert_count lengthens the wait after the third acceptance.
     */
    private fun rateFromPopUp()
    {
        val pref = activity.getSharedPreferences("_pref", Application.MODE_PRIVATE)

        pref.edit()
            .putLong("popup_time", System.currentTimeMillis())
            .putInt("alert_count", pref.getInt("alert_count", 0) + 1)
            .apply()

        playStore(BuildConfig.APPLICATION_ID)
    }

    /**
     * Tries the market: scheme first. If no app handles it, it falls back to the web store URL,
     * and that second start is not guarded.
     */
    private fun playStore(appPackageName: String)
    {
        try
        {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
            )
        }

        catch (anfe: java.lang.Exception)
        {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "https://play.google.com/store/apps/details?id=$appPackageName"
                    )
                )
            )
        }
    }

    private fun init()
    {
        WebUtils.init(activity, AppRepositoryInitCallback(this))
    }

    /**
     * Returns false when the pager overlay is hidden so the activity handles back normally.
     * Otherwise back is consumed, even mid-animation, when it does nothing.
     */
    fun onBackPressed(): Boolean
    {
        if (viewFrame.visibility != View.VISIBLE)
            return false

        if (animating)
            return true

        animating = true

        viewFrame.animate()
            .alpha(0F)
            .setDuration(300L)
            .setListener(object : AnimatorListenerAdapter()
            {
                override fun onAnimationEnd(animation: Animator?)
                {
                    super.onAnimationEnd(animation)

                    viewFrame.visibility = View.INVISIBLE
                    // Alpha is restored after hiding so the next openAt starts from a known state
                    // before it sets alpha to 0.
                    viewFrame.alpha = 1F

                    animating = false
                }
            })
            .start()

        // The ad hook fires when the shared counter is a multiple of 4. Starting from 0, the first
        // back close triggers it, then again when counter reaches 4, 8 and so on.
        if (counter % 4 == 0)
            StartAppAd.onBackPressed(activity)

        counter++

        return true
    }

    fun onDestroy()
    {
        destroyed = true
    }

    /**
     * Shows the overlay at alpha 0, fades it to 1 over 300 ms, and jumps the pager straight to the
     * tapped screenshot without a smooth scroll.
     */
    private fun openAt(position: Int)
    {
        if (animating)
            return

        animating = true

        viewFrame.visibility = View.VISIBLE
        viewFrame.alpha = 0F

        viewFrame.animate()
            .alpha(1F)
            .setDuration(300L)
            .setListener(object: AnimatorListenerAdapter()
            {
                override fun onAnimationEnd(animation: Animator?)
                {
                    super.onAnimationEnd(animation)

                    animating = false
                }
            })
            .start()

        pager.setCurrentItem(position, false)
    }

    /**
     * Same fade-out as onBackPressed, but it uses a multiple of 5 for the ad hook. Both paths
     * increment the same counter.
     */
    private fun closeBy(position: Int)
    {
        if (animating)
            return

        animating = true

        viewFrame.animate()
            .alpha(0F)
            .setDuration(300L)
            .setListener(object: AnimatorListenerAdapter()
            {
                override fun onAnimationEnd(animation: Animator?)
                {
                    super.onAnimationEnd(animation)

                    viewFrame.visibility = View.INVISIBLE
                    viewFrame.alpha = 1F

                    animating = false
                }
            })
            .start()

        if (counter % 5 == 0)
            StartAppAd.onBackPressed(activity)

        counter++
    }

    /**
     * Row 0 is always the header. The rows after it are either one loading or empty placeholder,
     * or one tile per item.
     */
    class AllAdapter(val repository: AppRepository)
        : RecyclerView.Adapter<AllAdapter.Companion.Holder>()
    {
        companion object
        {
            const val TYPE_HEADER = 1

            const val TYPE_THEME = 2

            const val TYPE_EMPTY = 3

            const val TYPE_LOADING = 4

            open class Holder(view: View) : RecyclerView.ViewHolder(view)

            class Header(val repository: AppRepository, view: View) : Holder(view)
            {
                private val tvDownloads: TextView = view.findViewById(R.id.downloads)

                private val tvRatings: TextView = view.findViewById(R.id.rating)

                private val rbRatings: RatingBar = view.findViewById(R.id.rating_bar)

                private val recyclerView: RecyclerView = view.findViewById(R.id.rv_screenshots)

                private val ibMore: ImageButton = view.findViewById(R.id.ib_more)

                private val drawable: Drawable

                init
                {
                    val color = repository
                        .activity
                        .resources
                        .getColor(R.color.colorDownload)

                    drawable = repository
                        .activity
                        .resources.getDrawable(R.drawable.download_icon)

                    // setTint is only available from Lollipop. Older devices get the same colour
                    // through a SRC_ATOP filter.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        drawable.setTint(color)

                    else drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)

                    tvDownloads.setCompoundDrawablesWithIntrinsicBounds(
                        drawable,
                        null,
                        null,
                        null
                    )

                    // Registration is required so that openContextMenu on ibMore, set in bind,
                    // shows the menu built by onCreateContextMenu.
                    repository.activity.registerForContextMenu(ibMore)

                    itemView.findViewById<ImageView>(R.id.header_image).let { view ->
                        val loader = Coil.loader()
                        val builder = LoadRequestBuilder(view.context, loader.defaults)
                            .data("file:///android_asset/banner.webp")
                        builder.target(view)
                        loader.load(builder.build())
                    }
                }

                /**
                 * Called on every header bind. It builds a fresh screenshot adapter each time and
                 * re-evaluates the apply button label against the current install state.
                 */
                fun bind(dl: Int, rt: Float)
                {
                    // With the default downloads of 500 this shows "500+".
                    tvDownloads.text = "${dl}+"

                    tvRatings.text = "$rt"

                    rbRatings.rating = rt

                    recyclerView.adapter = SmallAdapter(repository)

                    itemView.findViewById<ImageButton>(R.id.ib_rate).setOnClickListener {
                        repository.showReviewAlert()
                    }

                    itemView.findViewById<Button>(R.id.btn_apply).let {
                        // The label depends on whether the target package is installed, while the
                        // click always goes through apply, which handles both cases.
                        it.setText(
                            if (repository.activity.isInstalled(WebUtils.PACKAGE ?: ""))
                                R.string.btn_apply_now
                            else
                                R.string.btn_apply_now_
                        )

                        it.setOnClickListener { repository.apply() }
                    }

                    ibMore.setOnClickListener { repository.activity.openContextMenu(it) }
                }
            }

            class Item(view: View) : Holder(view)
            {
                private val image = view.findViewById<ImageView>(R.id.item)

                private val name: TextView = view.findViewById(R.id.name)

                fun bind(model: Model)
                {
                    val loader = Coil.loader()
                    val builder = LoadRequestBuilder(image.context, loader.defaults)
                        .data(model.thumb)
                    builder.target(image)
                    loader.load(builder.build())

                    name.text = model.name
                }
            }
        }

        // Current Loading State
        var loading = true

        val items: MutableList<Model> = mutableListOf()

        // Latest downloads and rating
        var downloads: Int = 500

        var rating: Float = 4.9F

        /**
         * Replaces the whole list rather than appending, ends loading, and redraws every row
         * including the header.
         */
        fun setItems(dl: Int, rt: Float, list: List<Model>)
        {
            this.downloads = dl

            this.rating = rt

            this.items.clear()

            this.items.addAll(list)

            this.loading = false
            notifyDataSetChanged()
        }

        /**
         * Leaves items untouched. If the list is still empty, the placeholder row switches from
         * loading to empty.
         */
        fun onError()
        {
            loading = false
            notifyDataSetChanged()
        }

        /**
         * For position ≥ 1, an empty list yields a single placeholder type. Otherwise every such
         * row is a theme tile.
         */
        override fun getItemViewType(position: Int): Int
        {
            return if (position == 0)
                TYPE_HEADER
            else
            {
                if (items.isEmpty())
                {
                    if (loading)
                        TYPE_LOADING
                    else TYPE_EMPTY
                }

                else TYPE_THEME
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder
        {
            val inflater = repository.activity.layoutInflater

            return when (viewType)
            {
                TYPE_HEADER ->
                    Header(repository, inflater.inflate(R.layout.content_scrolling, parent, false))

                TYPE_THEME ->
                    Item(inflater.inflate(R.layout.content_item, parent, false))

                TYPE_LOADING ->
                    Holder(inflater.inflate(R.layout.content_loading, parent, false))

                else ->
                    Holder(inflater.inflate(R.layout.content_empty, parent, false))
            }
        }

        /**
         * An empty list still reports 2 rows (header plus placeholder). Three items give 4 rows,
         * with items shifted down by one.
         */
        override fun getItemCount(): Int = if (items.isEmpty()) 2 else items.size + 1

        override fun onBindViewHolder(holder: Holder, position: Int)
        {
            if (position == 0 && holder is Header)
            {
                holder.bind(downloads, rating)

                // The related-themes section of the header is hidden while there are no tiles
                // below it.
                holder.itemView
                    .findViewById<View>(R.id.more_related).visibility =
                        if (items.isEmpty()) View.GONE else View.VISIBLE
            }

            else if (holder is Item)
            {
                // Adapter positions are offset by the header, so position 2 binds items[1].
                holder.bind(items[position - 1])

                // The position is captured at bind time. The click opens the store page of the
                // tile's own package.
                holder.itemView.setOnClickListener {
                    repository.playStore(items[position - 1].packName)
                }
            }
        }
    }

    /**
     * Horizontal thumbnails inside the header. Indices match PageAdapter because both read
     * listScreens.
     */
    private class SmallAdapter(val repository: AppRepository) :
        RecyclerView.Adapter<SmallAdapter.Companion.Holder>()
    {
        companion object
        {
            class Holder(view: View) : RecyclerView.ViewHolder(view)
            {
                val image: ImageView = view.findViewById(R.id.screen)

                /**
                 * Paths are relative to the preview folder in assets, so each listScreens entry
                 * must be a file there.
                 */
                fun bind(path: String)
                {
                    val loader = Coil.loader()
                    val builder = LoadRequestBuilder(image.context, loader.defaults)
                        .data("file:///android_asset/preview/$path")
                    builder.target(image)
                    loader.load(builder.build())
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder
        {
            return Holder(repository.activity.layoutInflater
                .inflate(R.layout.content_screen_small, parent, false))
        }

        override fun getItemCount(): Int = listScreens.size

        override fun onBindViewHolder(holder: Holder, position: Int)
        {
            holder.bind(listScreens[position])

            // Tapping thumbnail n opens the full-screen pager at page n.
            holder.itemView.setOnClickListener { repository.openAt(position) }
        }
    }

    private class PageAdapter(val repository: AppRepository) : PagerAdapter()
    {
        /**
         * The inflated view itself is returned as the page key, which is why isViewFromObject
         * compares it with the view directly and destroyItem removes it.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any
        {
            val view = repository.activity.layoutInflater
                .inflate(R.layout.content_screen, container, false)

            val image = view.findViewById<ImageView>(R.id.screen)

            val loader = Coil.loader()
            val builder = LoadRequestBuilder(image.context, loader.defaults)
                .data("file:///android_asset/preview/${listScreens[position]}")
            builder.target(image)
            loader.load(builder.build())

            container.addView(view)

            // Tapping anywhere on a full-screen page fades the overlay out.
            view.setOnClickListener { repository.closeBy(position) }

            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any)
        {
            if (obj is View)
                container.removeView(obj)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

        override fun getCount(): Int = listScreens.size
    }

    companion object
    {
        // One shared list drives both the thumbnail strip and the pager, so their counts and
        // positions always agree.
        val listScreens = listOf(
            "screen_1.webp",
            "screen_2.webp",
            "screen_3.webp",
            "screen_4.webp",
            "screen_5.webp"
        )
    }
}
