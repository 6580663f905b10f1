/*
 * Runs a full-screen TV playback screen that turns an intent's queue of catalog items into
 * ExoPlayer playback, with a left-side panel that lists either the queue's channels or a set of
 * alternative servers. Intent extras are parsed into the queue, and startCurrent hands the
 * selected item to startCurrentRequest; page items are resolved through resolveStream or a server
 * pick, and playStream feeds the result to one lazily built ExoPlayer. A generation counter is
 * bumped on every new start, server pick and destroy, so coroutines that finish after the user has
 * moved on drop their results. dispatchKeyEvent routes D-pad keys to the panel when it is open and
 * to channel switching, retry or the server picker otherwise. Progress goes to the database every
 * 15 s while started, on each stop, when a non-live item is left and at queue end; live plays also
 * advance a token before recordPlayback.
 */
package com.priviro.iptv.tv.player

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.priviro.iptv.tv.R
import com.priviro.iptv.tv.data.CatalogItem
import com.priviro.iptv.tv.data.PlaylistDatabase
import com.priviro.iptv.tv.data.Preferences
import com.priviro.iptv.tv.data.WatchRecord
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Canlı kanal, film ve bölüm oynatıcısı (WebView akış yakalama + ExoPlayer).
 */
class PlayerActivity : ComponentActivity() {
    /**
     * Opened in onCreate and used on the main thread as well as from IO coroutines for settings,
     * playlists, history and progress.
     */
    internal lateinit var database: PlaylistDatabase
    private lateinit var root: FrameLayout
    private lateinit var playerView: PlayerView
    /**
     * Shared banner for the "preparing" text, the playing title and error messages; its visibility
     * is also what refreshStatusHint checks.
     */
    internal lateinit var status: TextView
    private lateinit var playlistBadge: TextView
    private lateinit var channelList: ListView
    private lateinit var channelCount: TextView
    private lateinit var channelPanel: LinearLayout
    /**
     * Holds the queue list; serverAdapter below is swapped onto the same ListView while the server
     * picker is open, and closeServerPicker swaps channelAdapter back.
     */
    private lateinit var channelAdapter: ChannelAdapter
    private lateinit var serverAdapter: ChannelAdapter

    /**
     * Starts empty and is replaced, not mutated, whenever it grows; currentIndex must be
     * re-pointed in the same step.
     */
    private var queue: List<CatalogItem> = emptyList()
    /**
     * Index into queue of the item being played; startCurrent ignores it when it lies outside
     * queue's range.
     */
    internal var currentIndex = 0
    /**
     * Stays null until playStream first calls ensurePlayer, so saveProgress falls back to
     * resumePosition before any stream was played.
     */
    private var player: ExoPlayer? = null
    private var mediaSourceFactory: DefaultMediaSourceFactory? = null
    /**
     * Referer and cookie the cached mediaSourceFactory was built with; factoryFor reuses that
     * factory only while both match.
     */
    private var mediaSourceReferer: String? = null
    private var mediaSourceCookie: String? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Zero means none was passed; loadLiveQueue then falls back to the stored last_playlist_id
     * setting.
     */
    internal var playlistId = 0L
    /**
     * Start offset from the intent; reset to 0 whenever another queue item is chosen so the new
     * item does not inherit it.
     */
    internal var resumePosition = 0L
    /**
     * True while the panel is visible in either mode; key handling uses it to decide between panel
     * navigation and playback controls.
     */
    private var channelListOpen = false
    private var serverPickerOpen = false
    /**
     * Set by showError and cleared by startCurrent and STATE_READY; it gates retry on OK and the
     * server picker on LEFT.
     */
    private var errorVisible = false
    // Hata ekranında kanal listesi yalnızca bir kez yeniden yüklenir.
    private var queueRetryDone = false
    /**
     * True while expandLiveQueueAsync runs, so showError does not start a second expansion and
     * playbackHint can say the list is loading.
     */
    private var queueExpanding = false
    /**
     * Servers offered when LEFT is pressed on the error screen; assigned outside the code in this
     * file.
     */
    internal var pickableServers: List<PageStreamResolver.ServerSource> = emptyList()
    internal var lastResolveError: String? = null
    /**
     * Makes recordCurrentPlayback fire once per startCurrent, even though STATE_READY repeats
     * after every rebuffer.
     */
    private var playbackStarted = false
    /**
     * Remembers in onStop whether playback should resume in onRestart, so a paused player stays
     * paused.
     */
    private var playOnRestart = false

    // Çözümleme geçersiz kılma: her yeni içerikte artar; eski coroutine'lerin sonuçları yok sayılır.
    internal var generation = 0

    // Son kanal için monoton sayaç: her canlı oynatım başlangıcında artar.
    @Volatile
    internal var lastChannelToken = 0

    // Son kanal kayıtlarını sıraya koyar.
    internal val lastChannelMutex = Mutex()

    /**
     * Saves every 15 s while the activity is started, live items included, since saveProgress does
     * not check the type.
     */
    private val progressWriter = object : Runnable {
        // Runs on the main-looper handler, so the player is read on the main thread.
        override fun run() {
            saveProgress()
            // Re-posting itself keeps the 15 s chain alive until onStop or onDestroy removes the
            // callback.
            handler.postDelayed(this, 15_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Becomes true before any setup and is only cleared in onDestroy.
        sessionActive = true
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Oynatma sırasında sistem barlarını gizle, arka planı tamamen siyah yap.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        // Black bars match the black root so no colour shows around the video.
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        database = PlaylistDatabase(applicationContext)
        // A missing or malformed "queue" extra yields an empty list through parseQueue.
        queue = parseQueue(intent.getStringExtra("queue").orEmpty())
        playlistId = intent.getLongExtra("playlist", 0L)
        resumePosition = intent.getLongExtra("position", 0L)
        // Items with a blank URL are replaced by their first playable episode when they have one;
        // others stay as they are.
        queue = queue.map { item -> if (item.url.isBlank()) playableCopy(item) else item }
        // A URL that matches no item gives -1, which coerceAtLeast turns into 0, so playback then
        // starts from the first item.
        currentIndex = queue.indexOfFirst { item -> item.url == intent.getStringExtra("url") }
            .coerceAtLeast(0)
        // With no usable queue extra a single-item queue is built from the individual extras, so
        // queue is never empty past this point.
        if (queue.isEmpty()) queue = listOf(playableCopy(itemFromIntent()))

        playerView = PlayerView(this).apply {
            useController = true
            setShowSubtitleButton(true)
            setShowNextButton(false)
            setShowPreviousButton(false)
            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
            controllerShowTimeoutMs = 4_500
            setBackgroundColor(Color.BLACK)
        }
        // Bottom-aligned banner with the logo drawn above its text; hidden until startCurrent or
        // showError shows it.
        status = TextView(this).apply {
            setTextColor(0xfff2f8fc.toInt())
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(32.dp(), 20.dp(), 32.dp(), 20.dp())
            setLineSpacing(3.dp().toFloat(), 1f)
            background = GradientDrawable().apply {
                setColor(0xe60a111a.toInt())
                setStroke(1.dp(), 0x5522d3ee)
            }
            getDrawable(R.drawable.mgg_logo)?.mutate()?.apply {
                setBounds(0, 0, 44.dp(), 44.dp())
                setCompoundDrawables(null, this, null, null)
            }
            compoundDrawablePadding = 12.dp()
            visibility = View.GONE
        }
        playlistBadge = TextView(this).apply {
            setTextColor(0xffcfe3ea.toInt())
            textSize = 12f
            setPadding(14.dp(), 7.dp(), 14.dp(), 7.dp())
            background = GradientDrawable().apply {
                cornerRadius = 18.dp().toFloat()
                setColor(0x990a1016.toInt())
                setStroke(1.dp(), 0x5524d3e7)
            }
            visibility = View.GONE
        }
        // Built only after queue is final for startup, so the list shows the same items that
        // startCurrent will play.
        channelAdapter = ChannelAdapter(queue)
        channelList = ListView(this).apply {
            adapter = channelAdapter
            divider = ColorDrawable(Color.TRANSPARENT)
            dividerHeight = 6.dp()
            isFocusable = true
            isFocusableInTouchMode = true
            selector = ColorDrawable(Color.TRANSPARENT)
            setPadding(0, 0, 0, 0)
            clipToPadding = false
        }
        channelCount = TextView(this).apply {
            setTextColor(0xff9caebb.toInt())
            textSize = 12f
            setPadding(0, 4.dp(), 0, 12.dp())
        }
        // Header row (accent bar, title, brand tag), then the count line, then the list, which
        // takes all remaining height through its weight of 1.
        channelPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xf20b1521.toInt(), 0xf2070c14.toInt())
            ).apply { setStroke(1.dp(), 0x5522d3ee) }
            visibility = View.GONE
            setPadding(22.dp(), 22.dp(), 22.dp(), 16.dp())
            addView(LinearLayout(this@PlayerActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(View(this@PlayerActivity).apply {
                    setBackgroundColor(0xff22d3ee.toInt())
                }, LinearLayout.LayoutParams(3.dp(), 19.dp()).also { it.rightMargin = 10.dp() })
                addView(TextView(this@PlayerActivity).apply {
                    text = "KANAL LİSTESİ"
                    setTextColor(Color.WHITE)
                    textSize = 20f
                    setTypeface(typeface, Typeface.BOLD)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(TextView(this@PlayerActivity).apply {
                    text = "MGG IPTV"
                    setTextColor(0xffff8a3d.toInt())
                    textSize = 10f
                    letterSpacing = 0.12f
                    setTypeface(typeface, Typeface.BOLD)
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            addView(channelCount, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            addView(channelList, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            ))
        }
        updateChannelHeader()
        root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(playerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(status, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            // The panel is 446 dp wide and anchored to the start edge over the video; for example
            // at density 2.0 that is 892 px.
            addView(channelPanel, FrameLayout.LayoutParams(446.dp(), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START))
            addView(playlistBadge, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
                topMargin = 14.dp()
                rightMargin = 18.dp()
            })
        }
        // The content view must be set before styleController posts its lookup and before
        // startCurrent touches status.
        setContentView(root)
        styleController()
        prepareQueueThenStart()
        showPlaylistBadge()
        // The first periodic save happens 15 s after creation; onRestart schedules it again after
        // each stop.
        handler.postDelayed(progressWriter, 15_000)
    }

    // Üstten alta gradyan denetim çubuğu + saydam gölge katmanı.
    private fun styleController() {
        // Posted so the lookup runs after the player view has laid out its controller children.
        playerView.post {
            // getIdentifier returns 0 when no such id exists, so both restylings are skipped then
            // rather than failing.
            val controllerId = resources.getIdentifier("exo_controller", "id", packageName)
            if (controllerId != 0) {
                val control = playerView.findViewById<View>(controllerId)
                // The gradient runs from fully transparent at the top to nearly opaque at the
                // bottom, behind the controls.
                control?.background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(0x00060a12, 0x99060a12.toInt(), 0xf2060a12.toInt())
                )
            }
            val backdropId = resources.getIdentifier("exo_controls_background", "id", packageName)
            if (backdropId != 0) {
                playerView.findViewById<View>(backdropId)?.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    // Oynatmayı başlatır; gelen kuyruk tek canlı kanalsa önbellekteki canlı listeyi arka planda hazırlar.
    private fun prepareQueueThenStart() {
        // Captured before startCurrent so the expansion is given the item the activity was opened
        // on.
        val incoming = queue.getOrNull(currentIndex)
        startCurrent()
        // Only a single-item live queue is expanded; a longer queue or a film or episode starts as
        // given.
        if (queue.size <= 1 && incoming?.contentType == "live") {
            expandLiveQueueAsync(incoming)
        }
    }

    private fun expandLiveQueueAsync(current: CatalogItem?) {
        // Set before the coroutine starts so showError, which may run while loading, sees the
        // expansion as in progress.
        queueExpanding = true
        lifecycleScope.launch {
            try {
                val expanded = withContext(Dispatchers.IO) { loadExpandedLiveQueue() }
                // A return here still runs the finally block, which clears queueExpanding.
                if (isFinishing || isDestroyed) return@launch
                // Başka bir işlem kuyruğu zaten büyüttüyse hiçbir şeyi değiştirme.
                if (queue.size > 1) return@launch
                val playingUrl = intent.getStringExtra("url").orEmpty()
                // The opened channel is found by comparing against the intent's URL, not the
                // current item, so the selection follows the channel the user picked.
                val idx = expanded.indexOfFirst { it.url == playingUrl }
                when {
                    // When found, the cached list replaces the queue and the index points at the
                    // same channel; playback itself is not restarted.
                    idx >= 0 -> {
                        queue = expanded
                        currentIndex = idx
                        Log.d(TAG, "Kanal listesi hazır: ${queue.size} kanal, seçim=$currentIndex")
                    }
                    expanded.isNotEmpty() && current != null && current.isPlayable -> {
                        // Mevcut kanal listede yoksa başa eklenir.
                        queue = (listOf(current) + expanded).distinctBy { it.url }
                        currentIndex = 0
                        Log.d(TAG, "Kanal listesi hazır (mevcut kanal başa eklendi): ${queue.size} kanal")
                    }
                    else -> {
                        Log.d(TAG, "Mevcut kanal önbellekte bulunamadı; gelen kuyruk kullanılıyor")
                        return@launch
                    }
                }
                // Adapter and header are refreshed only when the queue was actually replaced.
                channelAdapter.items = queue
                channelAdapter.selectedPosition = currentIndex
                channelAdapter.notifyDataSetChanged()
                updateChannelHeader()
            } finally {
                queueExpanding = false
                // Updates the hint on a visible error banner that still mentions the channel list,
                // whether or not the queue grew.
                if (!isFinishing && !isDestroyed) refreshStatusHint()
            }
        }
    }

    internal fun loadLiveQueue(): List<CatalogItem> {
        // Order of choice: the intent's playlist id when positive, then the stored setting parsed
        // as a number, then 0; a blank or non-numeric setting becomes 0.
        val id = playlistId.takeIf { it > 0 } ?: database.setting("last_playlist_id").toLongOrNull() ?: 0L
        if (id <= 0L) return emptyList()
        val playlist = database.playlists().firstOrNull { it.id == id } ?: return emptyList()
        // A missing cache yields an empty list, not null.
        return database.cachedLiveItems(playlist.id, playlist.url, playlist.format).orEmpty()
    }

    private fun showPlaylistBadge() {
        lifecycleScope.launch {
            // The name is looked up on the IO dispatcher; a null or blank result keeps the badge
            // hidden.
            val name = withContext(Dispatchers.IO) { playlistBadgeName() }
            if (isFinishing || isDestroyed) return@launch
            playlistBadge.apply {
                if (name.isNullOrBlank()) visibility = View.GONE
                else {
                    text = "● $name"
                    visibility = View.VISIBLE
                }
            }
        }
    }

    private fun updateChannelHeader() {
        // Called whenever queue is replaced and when the server picker hands the panel back.
        channelCount.text = "${queue.size} kanal · OK oynat · RIGHT/BACK kapat"
    }

    // Hata ekranında alternatif sunucuları listeler.
    internal fun openServerPicker(servers: List<PageStreamResolver.ServerSource>) {
        // An empty list leaves the panel as it is.
        if (servers.isEmpty()) return
        serverPickerOpen = true
        // Server mode makes the adapter count and draw servers instead of items.
        serverAdapter = ChannelAdapter(emptyList()).apply {
            serverMode = true
            this.servers = servers
        }
        // The channel adapter is kept aside and put back by closeServerPicker.
        channelList.adapter = serverAdapter
        // Marking the list open routes UP, DOWN, OK, RIGHT and BACK through panel handling, where
        // serverPickerOpen then selects server behaviour.
        channelListOpen = true
        channelCount.text = "${servers.size} sunucu · OK dene · BACK kapat"
        channelPanel.visibility = View.VISIBLE
        // Açılışta imleç seçilebilir ilk sunucuya konur.
        val firstPlayable = PageStreamResolver.firstSelectableIndex(servers)
        serverAdapter.selectedPosition = firstPlayable
        serverAdapter.notifyDataSetChanged()
        channelList.setSelection(firstPlayable)
        // Focus is requested after the panel becomes visible, since a GONE view cannot take focus.
        channelPanel.post { channelList.requestFocus() }
        playerView.hideController()
        Log.d(TAG, "Sunucu seçici açıldı: odak=$firstPlayable · ${servers.joinToString { it.label }}")
    }

    private fun playSelectedServer() {
        // selectedPosition is moved by moveChannelSelection and set when the picker opens.
        val position = serverAdapter.selectedPosition
        val server = serverAdapter.servers.getOrNull(position) ?: return
        // Non-playable servers never go through resolvePlayerStream: "#tab" ones are captured from
        // the site page, all others end on an error message.
        if (!server.playable) {
            if ("#tab" in server.url) {
                playTabServerViaWebView(server)
            } else {
                Log.d(TAG, "Oynatılamaz sunucu seçildi (istek yapılmadı): ${server.label} -> ${server.url}")
                closeServerPicker()
                showError("${server.label}: kaynak adresi şifreli, uygulama bunu çözmez.\nLEFT ile diğer sunucuları seçin.")
            }
            return
        }
        Log.d(TAG, "Sunucu seçildi: ${server.label} -> ${server.url}")
        closeServerPicker()
        val item = queue.getOrNull(currentIndex) ?: return
        // Bumping generation discards any start still in flight, and the captured value lets this
        // coroutine detect a newer start.
        generation += 1
        val expected = generation
        lifecycleScope.launch {
            status.visibility = View.VISIBLE
            status.setTextColor(0xfff2f8fc.toInt())
            status.text = "${item.name}\n${server.label} açılıyor…"
            // Any exception from resolvePlayerStream is turned into null and reported as "no video
            // source".
            val stream = runCatching {
                withContext(Dispatchers.IO) { resolvePlayerStream(server, item) }
            }.getOrNull()
            // A newer start or a finishing activity drops the result without touching the UI.
            if (expected != generation || isFinishing) return@launch
            if (stream == null) {
                showError("${server.label} video kaynağı vermedi. LEFT ile diğer sunucuları deneyin.")
            } else runCatching { playStream(item, stream, 0L) }
                .onFailure {
                    Log.e(TAG, "Seçilen sunucu açılamadı: ${server.label}", it)
                    showError("${server.label} açılamadı. LEFT ile diğer sunucuları deneyin.")
                }
        }
    }

    // "#tab" sunucusunu sitenin kendi oynatıcısıyla WebView'da açar ve akışı yakalar.
    private fun playTabServerViaWebView(server: PageStreamResolver.ServerSource) {
        // The current queue item supplies the name shown and the referer passed to the page.
        val item = queue.getOrNull(currentIndex) ?: return
        Log.d(TAG, "Tab sunucusu WebView ile açılıyor: ${server.label} -> ${server.url}")
        closeServerPicker()
        generation += 1
        val expected = generation
        lifecycleScope.launch {
            status.visibility = View.VISIBLE
            status.setTextColor(0xfff2f8fc.toInt())
            status.text = "${item.name}\n${server.label} hazırlanıyor… (site oynatıcısı)"
            val stream = runCatching {
                val sniffer = WebStreamSniffer(this@PlayerActivity)
                // The text after the first "#" names the tab to click, for example "page#tab2"
                // gives "tab2"; an empty remainder becomes null.
                val wanted = server.url.substringAfter("#", "").takeIf { it.isNotBlank() }
                sniffer.sniff(
                    pageUrl = server.url,
                    referer = item.url,
                    timeoutMs = 60_000,
                    // Adresteki "#" sonrası, sayfada seçilecek sekmedir.
                    clickTabId = wanted,
                )
            }.getOrNull()
            // Same stale-result check as the direct server path.
            if (expected != generation || isFinishing) return@launch
            if (stream == null) {
                Log.w(TAG, "Tab sunucusundan akış çıkmadı: ${server.label}")
                showError("${server.label}: site oynatıcısı akış adresi vermedi.\nLEFT ile diğer sunucuları deneyin.")
            } else {
                // Only the first 90 characters of the captured URL are logged.
                Log.d(TAG, "Tab sunucusundan akış yakalandı: ${stream.url.take(90)}")
                runCatching { playStream(item, stream, 0L) }
                    .onFailure {
                        Log.e(TAG, "Tab sunucusu oynatılamadı: ${server.label}", it)
                        showError("${server.label} açılamadı. LEFT ile diğer sunucuları deneyin.")
                    }
            }
        }
    }

    private fun closeServerPicker() {
        // Does nothing when the picker is not open, so the BACK and RIGHT handlers can call it
        // unconditionally.
        if (!serverPickerOpen) return
        serverPickerOpen = false
        serverAdapter = ChannelAdapter(queue)
        // Puts the channel list back on the shared ListView and restores its count line before
        // hiding the panel.
        channelList.adapter = channelAdapter
        updateChannelHeader()
        closeChannelList()
    }

    private fun openChannelList() {
        // An empty queue leaves the panel closed.
        if (queue.isEmpty()) return
        channelListOpen = true
        // The highlight starts on the playing item, clamped into range.
        channelAdapter.selectedPosition = currentIndex.coerceIn(0, queue.lastIndex)
        channelAdapter.notifyDataSetChanged()
        channelPanel.visibility = View.VISIBLE
        channelList.setSelection(channelAdapter.selectedPosition)
        channelPanel.post { channelList.requestFocus() }
        playerView.hideController()
        Log.d(TAG, "Kanal listesi açıldı: ${queue.size} kanal, seçim=$currentIndex")
    }

    private fun closeChannelList() {
        if (!channelListOpen) return
        channelListOpen = false
        channelPanel.visibility = View.GONE
        // If the player view refuses focus, the root takes it so key events keep reaching the
        // activity.
        if (!playerView.requestFocus()) root.requestFocus()
        Log.d(TAG, "Kanal listesi kapatıldı")
    }

    private fun moveChannelSelection(delta: Int) {
        // In picker mode the step is delegated to nextSelectableIndex; a negative result means
        // there is nowhere to move and the selection stays.
        if (serverPickerOpen) {
            val servers = serverAdapter.servers
            if (servers.isEmpty()) return
            // Seçilemeyen sunucuları atlayarak gezinir.
            val next = PageStreamResolver.nextSelectableIndex(servers, serverAdapter.selectedPosition, delta)
            if (next < 0) return
            serverAdapter.selectedPosition = next
            serverAdapter.notifyDataSetChanged()
            channelList.setSelection(next)
            Log.d(TAG, "Sunucu seçimi: $next · ${servers[next].label}")
            return
        }
        if (queue.isEmpty()) return
        // The list does not wrap; at index 0 with delta -1 next is 0, equal to the current
        // position, so nothing happens.
        val next = (channelAdapter.selectedPosition + delta).coerceIn(0, queue.lastIndex)
        if (next == channelAdapter.selectedPosition) return
        channelAdapter.selectedPosition = next
        channelAdapter.notifyDataSetChanged()
        channelList.setSelection(next)
        Log.d(TAG, "Liste seçimi: $next · ${queue[next].name}")
    }

    // Oynatım sırasında UP/DOWN ile kanal değiştirir.
    private fun switchChannel(delta: Int) {
        if (queue.isEmpty()) return
        // A one-item queue cannot be switched; this is the case before expandLiveQueueAsync has
        // filled the list.
        if (queue.size == 1) {
            Log.d(TAG, "Tek kanallı kuyruk · kanal değiştirilemiyor (liste henüz yüklenmedi)")
            return
        }
        val target = currentIndex + delta
        // No wrap-around: at the last index a step of +1 is ignored.
        if (target !in queue.indices) {
            Log.d(TAG, "Kanal sınırına ulaşıldı: $currentIndex")
            return
        }
        Log.d(TAG, "Kanal değişiyor: $currentIndex → $target · ${queue[target].name}")
        moveToChannel(target)
    }

    private fun moveToChannel(target: Int) {
        // Out-of-range targets and the already playing index are ignored, so re-selecting the
        // current channel does not restart it.
        if (target !in queue.indices || target == currentIndex) return
        val previous = queue.getOrNull(currentIndex)
        // Canlı yayında ilerleme kaydedilmez.
        if (previous?.contentType != "live") saveProgress()
        currentIndex = target
        // Clearing resumePosition keeps the new item from inheriting the old offset when
        // saveProgress falls back to it.
        resumePosition = 0L
        channelAdapter.selectedPosition = target
        channelAdapter.notifyDataSetChanged()
        // startCurrent bumps generation, which discards any resolution still pending for the
        // previous item.
        startCurrent()
    }

    private fun playSelectedChannel() {
        // OK in the panel means "try this server" while the picker is open.
        if (serverPickerOpen) {
            playSelectedServer()
            return
        }
        val target = channelAdapter.selectedPosition
        if (target !in queue.indices) return
        // The panel closes even when the highlighted item is already playing.
        closeChannelList()
        if (target != currentIndex) {
            Log.d(TAG, "Listeden kanal açılıyor: $target · ${queue[target].name}")
            moveToChannel(target)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        when (event.keyCode) {
            // UP moves the highlight up in an open panel but switches to the next index during
            // playback; DOWN mirrors this. Both keys are always consumed, down and up.
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (down) {
                    if (channelListOpen) moveChannelSelection(-1) else switchChannel(1)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (down) {
                    if (channelListOpen) moveChannelSelection(1) else switchChannel(-1)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Hata ekranında alternatif sunucular varsa LEFT ile sunucu seçiciyi aç.
                if (down && !channelListOpen) {
                    if (errorVisible && pickableServers.isNotEmpty()) {
                        openServerPicker(pickableServers)
                    } else openChannelList()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // With the panel closed RIGHT falls through to the default handling.
                if (channelListOpen) {
                    if (!down) { closeServerPicker(); closeChannelList() }
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (channelListOpen) {
                    // Acting on key up keeps the matching key-down from reaching the newly focused
                    // view.
                    if (!down) playSelectedChannel()
                    return true
                }
                // Outside the panel and the error screen, OK goes to the default handling and so
                // to the player controls.
                if (!down && errorVisible) {
                    // Hata ekranında OK ile tekrar dene.
                    val current = queue.getOrNull(currentIndex)
                    Log.d(TAG, "Hata ekranında yeniden deneme: ${current?.name}")
                    startCurrent()
                    return true
                }
            }
            KeyEvent.KEYCODE_BACK -> {
                // Down is swallowed so the system's default back handling never runs; the action
                // happens on key up.
                if (down) return true
                // closeServerPicker also puts the channel adapter back; it does nothing when the
                // picker is not open.
                if (channelListOpen) { closeServerPicker(); closeChannelList() } else finish()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun recordCurrentPlayback() {
        // Only the first STATE_READY after a start records; startCurrent clears the flag again.
        if (playbackStarted) return
        playbackStarted = true
        val item = queue.getOrNull(currentIndex) ?: return
        val isLive = item.contentType == "live"
        // Live plays increment the token and pass the new value; other items pass the current
        // value unchanged. Starting from 4, a live channel records with 5.
        val token = if (isLive) ++lastChannelToken else lastChannelToken
        // Position and duration are read on the main thread, where the player lives, before the IO
        // coroutine starts; an unset or negative duration becomes 0.
        val pos = player?.currentPosition?.coerceAtLeast(0L) ?: 0L
        val dur = player?.duration?.takeIf { it > 0 } ?: 0L
        lifecycleScope.launch(Dispatchers.IO) { recordPlayback(isLive, item, pos, dur, token) }
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating; at density 1.5,
     * 7.dp() is 10.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()

    /**
     * Malformed JSON yields an empty list, and array entries that are not objects are skipped.
     */
    private fun parseQueue(value: String) = runCatching {
        val array = JSONArray(value)
        (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.toCatalogItem() }
    }.getOrDefault(emptyList())

    private fun playableCopy(item: CatalogItem): CatalogItem {
        // Items that already have a URL, or have no episodes, come back unchanged.
        if (item.url.isNotBlank() || item.episodes.isEmpty()) return item
        // The first episode with a non-blank URL is used; if none has one the item comes back
        // unchanged.
        val episode = item.episodes.firstOrNull { it.url.isNotBlank() } ?: return item
        // The show's name, logo and show name win when set; group and type come from the episode
        // unless blank.
        return episode.copy(
            name = item.name.ifBlank { episode.name },
            group = episode.group.ifBlank { item.group },
            logo = item.logo.ifBlank { episode.logo },
            contentType = episode.contentType.ifBlank { item.contentType },
            showName = item.showName.ifBlank { episode.showName }
        )
    }

    private fun itemFromIntent() = CatalogItem(
        name = intent.getStringExtra("name").orEmpty(),
        url = intent.getStringExtra("url").orEmpty(),
        group = intent.getStringExtra("group").orEmpty(),
        contentType = intent.getStringExtra("type").orEmpty().ifBlank { "live" },
        isPage = intent.getBooleanExtra("page", false),
        showName = intent.getStringExtra("show").orEmpty(),
        season = intent.getIntExtra("season", 0),
        episode = intent.getIntExtra("episode", 0)
    )

    private fun startCurrent() {
        // An out-of-range index does nothing: no generation bump and no banner.
        if (currentIndex !in queue.indices) return
        errorVisible = false
        // Every start gets a new generation, and startCurrentRequest receives it so late results
        // from older starts can be dropped.
        generation += 1
        val expected = generation
        // Allows the next STATE_READY to record this item.
        playbackStarted = false
        val item = queue[currentIndex]
        Log.d(TAG, "Kanal hazırlanıyor: $currentIndex · ${item.name}")
        status.setTextColor(0xfff2f8fc.toInt())
        status.text = "${item.name}\nAkış hazırlanıyor…"
        status.visibility = View.VISIBLE
        lifecycleScope.launch { startCurrentRequest(item, expected) }
    }

    // Sayfa öğelerinde önce doğrudan çözümleme, olmazsa WebView ile akış yakalama denenir.
    internal suspend fun resolveStream(item: CatalogItem, onProgress: (String) -> Unit): ResolvedStream? {
        // Non-page items play their own URL directly with an empty referer, which later selects
        // the app user agent in factoryFor.
        if (!item.isPage) return ResolvedStream(item.url, "")
        val direct = runCatching {
            withContext(Dispatchers.IO) { resolveDirect(item) }
        }
        val stream = direct.getOrNull()
        // A YouTube link from the direct resolver is not accepted; the WebView steps are tried
        // next.
        if (stream != null && !PageStreamResolver.isYouTube(stream.url)) return stream
        if (isFinishing) return null
        onProgress("Oynatıcı aranıyor...")
        val candidates = runCatching {
            withContext(Dispatchers.IO) { embeddedCandidates(item) }
        }.getOrDefault(emptyList())
        // Only the first distinct embedded candidate is sniffed, with a 12 s limit and the item's
        // page as referer.
        for (candidate in candidates.distinct().take(1)) {
            if (isFinishing) return null
            val attempt = runCatching {
                WebStreamSniffer(this@PlayerActivity).sniff(
                    pageUrl = candidate,
                    referer = item.url,
                    timeoutMs = 12_000
                )
            }
            // Sniffer failures are logged and treated as no result so the next step still runs.
            attempt.exceptionOrNull()?.let { Log.w(TAG, "WebView yakalayıcı hatası: $candidate", it) }
            val candidateStream = attempt.getOrNull()
            if (candidateStream != null && !PageStreamResolver.isYouTube(candidateStream.url)) return candidateStream
        }
        if (isFinishing) return null
        val pageAttempt = runCatching {
            // Last step: the item's own page with an 18 s limit and no referer.
            WebStreamSniffer(this@PlayerActivity).sniff(pageUrl = item.url, timeoutMs = 18_000)
        }
        pageAttempt.exceptionOrNull()?.let { Log.w(TAG, "WebView yakalayıcı hatası: ${item.name}", it) }
        val sniffed = pageAttempt.getOrNull()
        if (sniffed != null && !PageStreamResolver.isYouTube(sniffed.url)) return sniffed
        // The direct resolver's exception message wins; otherwise, if the direct result or the
        // page capture was a YouTube link, the trailer text is stored; otherwise null. A YouTube
        // link from the embedded candidate alone does not set the trailer text.
        lastResolveError = direct.exceptionOrNull()?.message
            ?: if (direct.getOrNull() != null || sniffed != null) "Yalnızca fragman (YouTube) bulundu" else null
        return null
    }

    private fun ensurePlayer(): ExoPlayer {
        // Built once and reused for every later item until onDestroy releases it.
        player?.let { return it }
        return ExoPlayer.Builder(this).build().apply {
            // Yerel (Türkçe) ses ve altyazıyı tercih et.
            trackSelectionParameters = TrackSelectionParameters.Builder(this@PlayerActivity)
                .setPreferredAudioLanguage("tr")
                .setPreferredTextLanguage("tr")
                .build()
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        // Reaching READY hides the banner, clears the error state and records the
                        // start once.
                        Player.STATE_READY -> {
                            status.visibility = View.GONE
                            errorVisible = false
                            recordCurrentPlayback()
                        }
                        // A finished item moves on to the next one or closes the screen.
                        Player.STATE_ENDED -> playNextOrClose()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "Oynatma hatası: ${error.errorCodeName}", error)
                    // A missing localized message leaves the second line empty.
                    showError("Oynatma hatası: ${error.errorCodeName}\n${error.localizedMessage ?: ""}")
                }
            })
        }.also {
            player = it
            playerView.player = it
        }
    }

    // Son güvenlik kapısı: kaynak oynatıcıya verilmeden önce MediaGate ile denetlenir.
    internal fun playStream(item: CatalogItem, stream: ResolvedStream, positionMs: Long) {
        // A rejected URL ends with an error and never reaches the player.
        if (MediaGate.isRejected(stream.url)) {
            Log.e(TAG, "Reddedilen kaynak oynatılmadı: ${stream.url}")
            showError("Geçerli video kaynağı bulunamadı.")
            return
        }
        val exoPlayer = ensurePlayer()
        // The factory carries the stream's referer and cookie headers; a positive start position
        // wins, otherwise resumePointFor decides.
        exoPlayer.setMediaSource(
            factoryFor(stream.referer, stream.cookie).createMediaSource(buildMediaItem(item, stream)),
            positionMs.takeIf { it > 0L } ?: resumePointFor(item)
        )
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        // The banner is left showing the title until STATE_READY hides it.
        status.text = item.name
    }

    // "Kaldığı yerden devam": başlangıç konumu verilmemişse izleme geçmişindeki kaydı oku.
    private fun resumePointFor(item: CatalogItem): Long {
        // With resume turned off every item starts from 0.
        if (!Preferences(applicationContext).resumePlayback) return 0L
        // Only records returned by history(24) are searched, matched by URL; a database failure
        // counts as no record.
        val saved = runCatching { database.history(24).firstOrNull { it.url == item.url } }
            .getOrNull()
            ?: return 0L
        // Resume needs at least 10 s watched and, when the duration is known, 15 s left. With
        // 3,600,000 ms total, 60,000 resumes, while 8,000 and 3,590,000 (past 3,585,000) start at
        // 0.
        return saved.positionMs.takeIf { pos ->
            pos >= 10_000L && (saved.durationMs <= 0L || pos <= saved.durationMs - 15_000L)
        }?.also {
            Log.d(TAG, "Kaldığı yerden devam: ${item.name} @ ${it}ms")
        } ?: 0L
    }

    private fun factoryFor(referer: String, cookie: String = ""): DefaultMediaSourceFactory {
        // Reusing the factory avoids rebuilding it for consecutive items with the same headers.
        mediaSourceFactory?.let {
            if (mediaSourceReferer == referer && mediaSourceCookie == cookie) return it
        }
        // Sayfadan çözülen akışlarda gerçek tarayıcı UA'sı kullanılır.
        val sayfaKökenli = referer.isNotBlank()
        val userAgent = if (sayfaKökenli) {
            "Mozilla/5.0 (Linux; Android 12; Android TV) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
        } else {
            "MGG-IPTV-TV/1.0 (Android TV)"
        }
        // Çerez varsa "X-Requested-With" başlığı da eklenir.
        val headers = buildMap {
            put("User-Agent", userAgent)
            if (sayfaKökenli) {
                put("Referer", referer)
                runCatching {
                    val url = URL(referer)
                    put("Origin", "${url.protocol}://${url.authority}")
                }
            }
            if (cookie.isNotBlank()) {
                put("Cookie", cookie)
                put("X-Requested-With", "XMLHttpRequest")
            }
        }
        // The same user agent is set explicitly and within the default headers; connections allow
        // 15 s, reads 30 s, and http/https redirects are followed.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(headers.getValue("User-Agent"))
            .setDefaultRequestProperties(headers)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
            .setAllowCrossProtocolRedirects(true)
        return DefaultMediaSourceFactory(DefaultDataSource.Factory(this, httpFactory)).also {
            mediaSourceFactory = it
            mediaSourceReferer = referer
            mediaSourceCookie = cookie
        }
    }

    private fun buildMediaItem(item: CatalogItem, stream: ResolvedStream): MediaItem {
        // The URL's own type is tried first, then the MIME type reported with the stream.
        val mime = StreamKind.mimeTypeOf(stream.url)
            ?: StreamKind.mimeTypeFromContentType(stream.mime)
        return MediaItem.Builder()
            .setUri(stream.url)
            // saveProgress compares this with the current item before it reads the position.
            .setMediaId(item.url)
            .setMediaMetadata(
                MediaMetadata.Builder().setTitle(item.name)
                    .setArtist(item.showName.ifBlank { item.group })
                    .build()
            )
            .apply {
                // Only HLS and DASH get an explicit MIME type; anything else is left for the
                // factory to infer from the URI.
                when (mime) {
                    MimeTypes.APPLICATION_M3U8 -> setMimeType(MimeTypes.APPLICATION_M3U8)
                    MimeTypes.APPLICATION_MPD -> setMimeType(MimeTypes.APPLICATION_MPD)
                }
            }
            .build()
    }

    private fun playNextOrClose() {
        // Advances only if another item follows; at the end progress is saved for any type and the
        // activity finishes.
        if (currentIndex + 1 < queue.size) {
            val previous = queue.getOrNull(currentIndex)
            // Same rule as moveToChannel: a finished live item is not saved before moving on.
            if (previous?.contentType != "live") saveProgress()
            currentIndex += 1
            resumePosition = 0L
            startCurrent()
        } else {
            saveProgress()
            finish()
        }
    }

    internal fun showError(message: String) {
        status.setTextColor(0xffffb48a.toInt())
        // The banner reads message, blank line, retry line, then the playback hint, which depends
        // on queue size and loading state.
        status.text = message + retryHint() + playbackHint()
        status.visibility = View.VISIBLE
        errorVisible = true
        val current = queue.getOrNull(currentIndex)
        val isLive = current?.contentType == "live"
        // Tek kanallı canlı kuyrukta kanal listesini bir kez daha yüklemeyi dene.
        if (isLive && queue.size <= 1 && !queueExpanding && !queueRetryDone) {
            queueRetryDone = true
            expandLiveQueueAsync(queue.getOrNull(currentIndex))
        }
    }

    private fun retryHint() = "\n\nOK: tekrar dene"

    // Canlı kuyruk yüklenemediyse tek kanallı durumu açıkça belirt.
    private fun playbackHint(): String = when {
        // Checked in order: a real list wins, then loading, then the single-item text that depends
        // on whether the item is live.
        queue.size > 1 -> "\n\n${queue.size} kanal · UP/DOWN değiştir · LEFT liste · BACK geri"
        queueExpanding -> "\n\nKanal listesi yükleniyor…"
        else -> {
            val isLive = queue.getOrNull(currentIndex)?.contentType == "live"
            if (!isLive) "\n\nBACK ile geri dönün"
            else "\n\nKanal listesi yüklenemedi · tek kanal kuyruğu\nBACK ile geri dönün"
        }
    }

    // Kanal listesi arka planda genişlediğinde kullanıcı mesaja bakıyorsa yardım metnini güncelle.
    private fun refreshStatusHint() {
        // Only a visible banner that mentions the channel list is rewritten.
        if (status.visibility != View.VISIBLE) return
        val text = status.text.toString()
        if (!text.contains("Kanal listesi", ignoreCase = true)) return
        val hint = playbackHint()
        // Keeps the text before the first blank line and appends the current hint after it.
        status.text = text.substringBefore("\n\n") + hint
    }

    private fun saveProgress() {
        val item = queue.getOrNull(currentIndex) ?: return
        // While the new item is still resolving the player holds the previous one, whose position
        // would land under this item's URL; nothing is saved then.
        if (player != null && player?.currentMediaItem?.mediaId != item.url) return
        // Without a player the stored resumePosition is written; with one, its current position.
        val position = player?.currentPosition ?: resumePosition
        // An unknown or non-positive duration is written as 0.
        val duration = player?.duration?.takeIf { it > 0 } ?: 0L
        val name = item.historyName()
        // The record is built on the main thread and written on the IO dispatcher; failures are
        // logged and not retried.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                database.saveProgress(
                    WatchRecord(
                        name,
                        item.url,
                        item.contentType,
                        playlistId,
                        position.coerceAtLeast(0L),
                        duration,
                        item.season,
                        item.episode
                    )
                )
            }.onFailure { Log.e(TAG, "İlerleme kaydedilemedi: $name", it) }
        }
    }

    private fun CatalogItem.historyName(): String {
        // A blank show name falls back to the item name. With show "Series" and name "Pilot" the
        // record reads "Series · Pilot"; with show blank and name "Film" it reads "Film".
        val show = showName.ifBlank { name }
        return if (name.isNotBlank() && !name.equals(show, true)) "$show · $name" else show
    }

    /**
     * Progress is saved on every stop, live items included. Playback and the 15 s writer pause
     * while the activity is stopped and go on in onRestart.
     */
    override fun onStop() {
        saveProgress()
        handler.removeCallbacks(progressWriter)
        // Must be read before pause() below, which clears playWhenReady.
        playOnRestart = player?.playWhenReady == true
        player?.pause()
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        if (playOnRestart) player?.play()
        handler.postDelayed(progressWriter, 15_000)
    }

    override fun onDestroy() {
        // Bumping generation makes coroutines that complete after destruction skip their UI work.
        generation += 1 // Bekleyen çözümlemelerin sonuçlarını geçersiz kıl.
        sessionActive = false
        handler.removeCallbacks(progressWriter)
        // The view is detached before the player is released.
        playerView.player = null
        player?.release()
        player = null
        mediaSourceFactory = null
        mediaSourceReferer = null
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroy()
    }

    /**
     * Missing keys give empty strings and zero numbers, except type, which defaults to "live".
     */
    private fun JSONObject.toCatalogItem() = CatalogItem(
        name = optString("name"),
        url = optString("url"),
        group = optString("group"),
        contentType = optString("type", "live"),
        isPage = optBoolean("page"),
        showName = optString("show"),
        season = optInt("season"),
        episode = optInt("episode"),
        episodeTitle = optString("episodeTitle")
    )

    /**
     * Inner class, so getView can read the activity's currentIndex and dp helper.
     */
    private inner class ChannelAdapter(var items: List<CatalogItem>) : BaseAdapter() {
        // Index of the highlighted row, distinct from the playing index that the "▶" marker shows
        // in channel mode.
        var selectedPosition = 0
        var serverMode = false
        var servers: List<PageStreamResolver.ServerSource> = emptyList()

        // In server mode the list is sized by servers and items is ignored.
        override fun getCount() = if (serverMode) servers.size else items.size
        override fun getItem(position: Int): Any = if (serverMode) servers[position] else items[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused only when they are TextViews, which is all this adapter
            // ever creates.
            val view = (convertView as? TextView) ?: TextView(this@PlayerActivity).apply {
                setPadding(16.dp(), 11.dp(), 16.dp(), 11.dp())
                textSize = 15f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            val selected = position == selectedPosition
            if (serverMode) {
                val server = servers[position]
                // Doğrudan oynatılamayan sunucular listede etiketlenerek gösterilir.
                view.text = (if (selected) "▶  " else "${position + 1}.  ") +
                    when {
                        server.playable -> server.label
                        "#tab" in server.url -> "${server.label}  ·  site oynatıcısı"
                        else -> "${server.label}  ·  çözümlenemiyor"
                    }
                // Rows that are neither playable nor "#tab" are dimmed to 62 % opacity but can
                // still be reached by moving through the list.
                view.alpha = if (server.playable || "#tab" in server.url) 1f else 0.62f
            } else {
                val item = items[position]
                view.alpha = 1f
                view.text = buildString {
                    // In channel mode the marker follows the playing index, while the highlight
                    // colour follows selectedPosition.
                    if (position == currentIndex) append("▶  ") else append("${position + 1}.  ")
                    append(item.name)
                }
            }
            view.setTextColor(if (selected) Color.BLACK else Color.WHITE)
            view.background = GradientDrawable().apply {
                cornerRadius = 10.dp().toFloat()
                setColor(
                    when {
                        selected -> 0xff24d3e7.toInt()
                        !serverMode && position == currentIndex -> 0xff1e3a44.toInt()
                        else -> 0xff17222e.toInt()
                    }
                )
            }
            return view
        }
    }

    companion object {
        private const val TAG = "PlayerActivity"

        /**
         * Readable from anywhere and changed only by this activity, true from onCreate until
         * onDestroy.
         */
        @Volatile
        var sessionActive = false
            private set
    }
}
