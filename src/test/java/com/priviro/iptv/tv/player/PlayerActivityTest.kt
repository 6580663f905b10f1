/*
 * Drives PlayerActivity the way the app opens it: each launch builds a MainActivity, calls
 * launchPlayer, and builds the player from the intent it started. Every controller is kept so that
 * @After can pause, stop and destroy them. A LocalServer serves minimal HLS manifests and a
 * generated WAV, so the player can reach ready with a known length. Key presses are sent as down
 * and up, then the main looper is idled. The tests cover zapping, the channel list, queue filling
 * from the playlist, history, the resume window and page resolution.
 */
package com.priviro.iptv.tv.player

import android.app.Application
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.MimeTypes
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.priviro.iptv.tv.Catalogs
import com.priviro.iptv.tv.FreshViewModelFactory
import com.priviro.iptv.tv.LocalServer
import com.priviro.iptv.tv.LocalServer.Route
import com.priviro.iptv.tv.MainActivity
import com.priviro.iptv.tv.data.CatalogItem
import com.priviro.iptv.tv.data.PlaylistRepository
import com.priviro.iptv.tv.data.Preferences
import com.priviro.iptv.tv.data.WatchRecord
import com.priviro.iptv.tv.idleUntil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class PlayerActivityTest {
    /**
     * The HLS routes return only a header manifest, which is enough to set the media item; the WAV
     * routes give playable audio of known length.
     */
    private val server = LocalServer().apply {
        listOf("/live/haber.m3u8", "/live/spor.m3u8", "/live/x.m3u8").forEach { routes[it] = Route("#EXTM3U\n#EXT-X-TARGETDURATION:2\n", type = "application/vnd.apple.mpegurl") }
        routes["/live/kanal.wav"] = Route("", type = "audio/wav", raw = wav())
        routes["/movie/film.wav"] = Route("", type = "audio/wav", raw = wav())
    }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = PlaylistRepository(app)

    /**
     * Every controller built, in order, so each can be torn down after the test.
     */
    private val started = mutableListOf<ActivityController<*>>()

    @get:Rule
    val fresh = FreshViewModelFactory()

    @After
    fun stop() {
        // A live PlayerActivity keeps its session flag set, which makes the next main screen close.
        started.forEach { it.pause().stop().destroy() }
        server.close()
    }

    /** A minute of silent 8 kHz mono PCM. */
    private fun wav(): ByteArray = ByteBuffer.allocate(44 + 480_000).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The RIFF size is 36 plus the data length; 480_000 data bytes are 60 s at 8000 one-byte
        // mono samples, which is the 60_000 ms duration checked later.
        put("RIFF".toByteArray()); putInt(36 + 480_000); put("WAVEfmt ".toByteArray()); putInt(16)
        putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
        put("data".toByteArray()); putInt(480_000)
        repeat(480_000) { put(0x80.toByte()) }
    }.array()

    /**
     * Live channel in the Haber group, served from this test's server.
     */
    private fun channel(name: String, path: String) = CatalogItem(name, server.url(path), "Haber", contentType = "live")

    private fun start(item: CatalogItem, queue: List<CatalogItem>, playlistId: Long = 0L) = launch(item, queue, playlistId).get()

    /**
     * Asserts that the started intent targets PlayerActivity before building that activity from
     * it.
     */
    private fun launch(item: CatalogItem, queue: List<CatalogItem>, playlistId: Long = 0L): ActivityController<PlayerActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()
        main.launchPlayer(item, queue, playlistId)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().also { started += it }
    }

    /**
     * Collects every view of the type, depth-first, starting with the receiver itself.
     */
    private fun <T : View> View.find(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
            ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).find(type) } } ?: emptyList())

    /**
     * single() fails the test if the layout holds no PlayerView or more than one.
     */
    private fun PlayerActivity.exo() = window.decorView.find(PlayerView::class.java).single().player
    /**
     * With shownOnly, texts in hidden overlays are left out.
     */
    private fun PlayerActivity.texts(shownOnly: Boolean = true) =
        window.decorView.find(TextView::class.java).filter { !shownOnly || it.isShown }.map { it.text.toString() }
    /**
     * URI of the current media item, or null when nothing is set.
     */
    private fun PlayerActivity.playing() = exo()?.currentMediaItem?.localConfiguration?.uri?.toString()
    private fun PlayerActivity.press(key: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        // Idling runs whatever the key handling posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun liveZappingAndChannelList() {
        val queue = listOf(channel("Haber", "/live/haber.m3u8"), channel("Spor", "/live/spor.m3u8"), channel("Belgesel", "/live/x.m3u8"))
        val player = start(queue[0], queue)
        idleUntil { player.playing() == queue[0].url }
        // An .m3u8 URL is played with the HLS MIME type.
        assertEquals(MimeTypes.APPLICATION_M3U8, player.exo()!!.currentMediaItem?.localConfiguration?.mimeType)
        // UP moves to the next channel in the queue and DOWN back to the previous one.
        player.press(KeyEvent.KEYCODE_DPAD_UP)
        idleUntil { player.playing() == queue[1].url }
        player.press(KeyEvent.KEYCODE_DPAD_DOWN)
        idleUntil { player.playing() == queue[0].url }

        player.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue("KANAL LİSTESİ" in player.texts())
        // From the current first channel, two DOWNs and CENTER pick the third, and the list then
        // closes.
        player.press(KeyEvent.KEYCODE_DPAD_DOWN)
        player.press(KeyEvent.KEYCODE_DPAD_DOWN)
        player.press(KeyEvent.KEYCODE_DPAD_CENTER)
        idleUntil { player.playing() == queue[2].url }
        assertTrue("KANAL LİSTESİ" !in player.texts())
        player.press(KeyEvent.KEYCODE_DPAD_LEFT)
        // The first BACK only closes the reopened list; the second one finishes the activity.
        player.press(KeyEvent.KEYCODE_BACK)
        assertTrue("KANAL LİSTESİ" !in player.texts() && !player.isFinishing)
        player.press(KeyEvent.KEYCODE_BACK)
        assertTrue(player.isFinishing)
    }

    @Test
    fun singleLiveChannelGetsPlaylistQueueAndBecomesLastChannel() {
        // The playlist's Spor 1 points at the WAV, and the player starts with a one-item queue
        // plus the playlist id.
        val id = repository.importText("Ev", Catalogs.m3u(server.url("")).replace("/live/spor.m3u8", "/live/kanal.wav"), "m3u")
        val single = channel("Spor 1", "/live/kanal.wav")
        val player = start(single, listOf(single), id)
        // Hidden texts are included, because the count of two shows the queue was filled from the
        // playlist's two live channels.
        idleUntil { "2 kanal · OK oynat · RIGHT/BACK kapat" in player.texts(shownOnly = false) }
        // Fake time steps of 100 ms let the timed save of the last channel run.
        idleUntil(advanceMs = 100) { repository.lastPlayedRequest() != null }
        val last = repository.lastPlayedRequest()!!
        assertEquals(single.url, last.item.url)
        assertEquals(listOf("Haber 24", "Spor 1"), last.queue.map { it.name })
        assertEquals(id, last.playlistId)
    }

    @Test
    fun moviePlaybackIsRecordedInHistory() {
        val movie = CatalogItem("Film", server.url("/movie/film.wav"), contentType = "movie")
        val page = CatalogItem("Sayfa", server.url("/izle/yok"), contentType = "movie", isPage = true)
        // The queue holds the film followed by a page item that does not resolve.
        val controller = launch(movie, listOf(movie, page))
        // The STATE_READY record writes the item with its duration to history; stopping saves again.
        idleUntil(advanceMs = 100) { repository.history().singleOrNull()?.durationMs == 60_000L }
        // While the page item resolves, the player still holds the film: the stop saves nothing
        // under the page's URL, and playback pauses until the activity restarts.
        controller.get().press(KeyEvent.KEYCODE_DPAD_UP)
        // UP moves to the page item, and the activity is paused and stopped while it resolves.
        controller.pause().stop()
        assertFalse(controller.get().exo()!!.playWhenReady)
        // Real time for any background save to land before history is read.
        Thread.sleep(500)
        assertEquals(listOf(movie.url), repository.history().map { it.url })
        assertEquals(null, repository.lastPlayedRequest())
        // Restarting brings playWhenReady back on.
        controller.restart().resume()
        assertTrue(controller.get().exo()!!.playWhenReady)
    }

    @Test
    fun resumeStartsFromHistoryWithinItsWindowWhenEnabled() {
        // The stream is not served, so the player stays at the position it was handed.
        val movie = CatalogItem("Film", server.url("/movie/yok.mp4"), contentType = "movie")
        // Saves progress for the film with a 60 s duration, starts a new player and returns its
        // position.
        fun startsAt(savedMs: Long): Long {
            repository.database.saveProgress(WatchRecord("Film", movie.url, "movie", 0L, savedMs, 60_000L))
            val player = start(movie, listOf(movie))
            idleUntil { player.playing() == movie.url }
            return player.exo()!!.currentPosition
        }
        // 20 s is kept, while 8 s and 50 s start from 0, so the window lies above 8 s and below 50
        // s of a 60 s item; with resume off, 20 s starts from 0 too.
        assertEquals(20_000L, startsAt(20_000L))
        assertEquals(0L, startsAt(50_000L))
        assertEquals(0L, startsAt(8_000L))
        Preferences(app).resumePlayback = false
        assertEquals(0L, startsAt(20_000L))
    }

    @Test
    fun pageItemsResolveOfferServersOrShowError() {
        server.routes["/izle/a"] = Route("<html><body><iframe src=\"/embed/1\"></iframe></body></html>", type = "text/html")
        server.routes["/embed/1"] = Route("<html><video><source src=\"/live/x.m3u8\"></video></html>", type = "text/html")
        val page = CatalogItem("Sayfa", server.url("/izle/a"), contentType = "movie", isPage = true)
        val player = start(page, listOf(page))
        idleUntil { player.playing() == server.url("/live/x.m3u8") }
        // At least two stream requests must carry the frame as Referer, so more than one fetch of
        // the stream sent it.
        idleUntil { server.requests.count { it["path"] == "/live/x.m3u8" && it["Referer"] == server.url("/embed/1") } >= 2 }

        server.routes["/izle/b"] = Route("<div class=\"les-content\"><a href=\"https://vidmoly.to/embed-abc.html\">Vidmoly</a></div><div class=\"les-content\"><a href=\"#tab1\">Site</a></div>", type = "text/html")
        val servers = start(page.copy(url = server.url("/izle/b")), emptyList())
        // A page with two server links opens the server picker.
        idleUntil { "2 sunucu · OK dene · BACK kapat" in servers.texts() }
        // BACK closes the picker for good: LEFT then opens the channel list.
        servers.press(KeyEvent.KEYCODE_BACK)
        servers.press(KeyEvent.KEYCODE_DPAD_LEFT)
        // With an empty queue, the channel list holds the page item alone.
        assertTrue("1 kanal · OK oynat · RIGHT/BACK kapat" in servers.texts())

        server.routes["/izle/c"] = Route("<html><body><p>Boş</p></body></html>", type = "text/html")
        val empty = start(page.copy(url = server.url("/izle/c")), emptyList())
        // The long timeout with 1 s fake steps leaves room for resolution to fail and the error to
        // show.
        idleUntil(timeoutMs = 60_000, advanceMs = 1_000) { empty.texts().any { it.startsWith("Akış açılamadı: Sayfa doğrudan medya akışı vermedi") } }
        // After OK on the error, the assertion accepts either of two texts on screen.
        empty.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(empty.texts().any { it.startsWith("Boş") || it.endsWith("Akış hazırlanıyor…") })
    }
}
