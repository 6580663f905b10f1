/*
 * Drives MainActivity's Compose screen on a TV-sized Robolectric display: sections are opened by
 * their sidebar text, and catalogs are added through the playlist link form. Clicking a channel or
 * an episode must start PlayerActivity with url and queue extras, which assertPlays checks. The
 * rules run in order, so FreshViewModelFactory clears the cached view model factory before the
 * compose rule launches the activity for the current Application. A LocalServer serves the JSON
 * catalog, whose stream URLs point back at the same server, and it is closed after each test.
 */
package com.priviro.iptv.tv

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.priviro.iptv.tv.LocalServer.Route
import com.priviro.iptv.tv.data.CatalogItem
import com.priviro.iptv.tv.data.PlaylistRepository
import com.priviro.iptv.tv.data.Preferences
import com.priviro.iptv.tv.player.PlayerActivity
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class MainScreenTest {
    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The catalog is built with the server's own base, so every stream URL in it is on this
     * server's port.
     */
    private val server = LocalServer().apply { routes["/katalog.json"] = Route(Catalogs.json(url(""))) }

    @After
    fun stop() = server.close()

    /**
     * Sidebar entries read as icon, two spaces, label; every open call depends on that exact text.
     */
    private fun open(section: TvSection) = rule.onNodeWithText("${section.icon}  ${section.label}").performClick()
    /**
     * Uses onAllNodes so that no match or several matches give false or true instead of throwing.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(15_000) { shown(text) }
    /**
     * Each call takes the next recorded start of the activity, or null when none is left.
     */
    private fun started(): Intent? = shadowOf(rule.activity).nextStartedActivity

    /**
     * The queue extra is a JSON array string, and its length is the number of queued items.
     */
    private fun assertPlays(intent: Intent, url: String, queueSize: Int) {
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        assertEquals(url, intent.getStringExtra("url"))
        assertEquals(queueSize, JSONArray(intent.getStringExtra("queue")).length())
    }

    /**
     * Fills the form with name "Ev", picks the JSON format and submits.
     */
    private fun addLink(url: String) {
        open(TvSection.PLAYLISTS)
        rule.onNodeWithText("▤  M3U Link").performClick()
        rule.onNodeWithText("Liste adı").performTextInput("Ev")
        rule.onNodeWithText("Liste adresi").performTextInput(url)
        rule.onNodeWithText("JSON").performClick()
        rule.onNodeWithText("Ekle").performClick()
    }

    private fun addCatalog() {
        addLink(server.url("/katalog.json"))
        // The status counts four new entries: the catalog's two live channels, one movie and one
        // series.
        waitFor("Güncellendi · +4 yeni")
    }

    @Test
    fun startShowsSidebarSections() {
        TvSection.entries.forEach { rule.onNodeWithText("${it.icon}  ${it.label}").assertIsDisplayed() }
        rule.onNodeWithText("Henüz bir liste eklenmedi").assertIsDisplayed()
    }

    @Test
    fun everySectionOpens() {
        // Each marker is a text expected on that section's screen; HOME comes last, after the
        // others were opened.
        mapOf(
            TvSection.LIVE to "Canlı TV", TvSection.VOD to "Filmler", TvSection.FAVORITES to "Favori yok",
            TvSection.PLAYLISTS to "◈  GitHub", TvSection.SETTINGS to "Kaldığı yerden devam et", TvSection.HOME to "LİSTELERİN",
        ).forEach { (section, marker) ->
            open(section)
            rule.onNodeWithText(marker).assertIsDisplayed()
        }
    }

    @Test
    fun linkWithoutHttpShowsTheErrorLine() {
        // A non-http scheme is refused with the error line shown on the form.
        addLink("ftp://127.0.0.1/liste.m3u")
        rule.onNodeWithText("Geçerli bir http/https adresi girin.").assertIsDisplayed()
    }

    @Test
    fun addedLinkShowsLiveAndVodAndAChannelPlaysWithItsQueue() {
        addCatalog()
        open(TvSection.LIVE)
        rule.onNodeWithText("Spor 1").performClick()
        // Queue size 2 matches the catalog's two live channels.
        assertPlays(started()!!, server.url("/live/spor.m3u8"), 2)
        open(TvSection.VOD)
        rule.onNodeWithText("Uzay Yolu").assertIsDisplayed()
    }

    @Test
    fun seriesOpensEpisodesAndAnEpisodePlaysWithThem() {
        addCatalog()
        open(TvSection.VOD)
        rule.onNodeWithText("Diziler").performClick()
        rule.onNodeWithText("Kuzey").performClick()
        // The row shows season and episode before the episode title; the queue of 2 is the series'
        // two episodes.
        rule.onNodeWithText("S1 · B2  1. Sezon 2. Bölüm").performClick()
        assertPlays(started()!!, server.url("/series/kuzey/2.mp4"), 2)
    }

    @Test
    fun starToggleAddsToFavorites() {
        addCatalog()
        open(TvSection.LIVE)
        // The first star is on the first live row, which the favorites screen then shows as Haber
        // 24.
        rule.onAllNodesWithText("☆")[0].performClick()
        waitFor("★")
        open(TvSection.FAVORITES)
        rule.onNodeWithText("Haber 24").assertIsDisplayed()
    }

    @Test
    fun renameRefreshAndDeleteFromPlaylists() {
        addCatalog()
        rule.onAllNodesWithText("Adını değiştir")[0].performClick()
        rule.onNodeWithText("Yeni ad").performTextClearance()
        rule.onNodeWithText("Yeni ad").performTextInput("Salon")
        rule.onNodeWithText("Kaydet").performClick()
        waitFor("Salon")
        rule.onNodeWithText("Yenile").performClick()
        // Refreshing an unchanged catalog reports it unchanged and keeps the stored items.
        waitFor("Katalog değişmedi · kayıtlı içerik kullanılıyor")
        rule.onNodeWithText("Sil").performClick()
        waitFor("0 liste")
    }

    @Test
    fun settingsSwitchesAndAutoOpenOfTheLastChannel() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        open(TvSection.SETTINGS)
        // The two switches flip resume to off and auto-open to on, as the pair asserted below
        // shows.
        rule.onNodeWithText("Kaldığı yerden devam et").performClick()
        rule.onNodeWithText("Açılışta son kanalı aç").performClick()
        rule.waitForIdle()
        assertEquals(false to true, Preferences(app).run { resumePlayback to autoResumeChannel })

        // A second repository on the same app storage seeds a playlist and a saved playback state
        // for Spor 1, so a newly built MainActivity finds a last channel.
        val repository = PlaylistRepository(app)
        val id = repository.importText("Ev", Catalogs.json(server.url("")), "json")
        val channel = CatalogItem("Spor 1", server.url("/live/spor.m3u8"), contentType = "live")
        repository.database.savePlaybackState(channel, id, 0L, 0L, true)
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var intent: Intent? = null
        // The player starts after setup completes, so the looper is run until an activity start is
        // recorded.
        idleUntil { intent = shadowOf(next).nextStartedActivity; intent != null }
        // The auto-opened channel carries the playlist's two live channels as its queue.
        assertPlays(intent!!, server.url("/live/spor.m3u8"), 2)
    }
}
