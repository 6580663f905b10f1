/*
 * Tests TvViewModel state against a LocalServer and local files: link playlists, reopening from
 * the cache with ETag checks, failures that keep the saved catalog, file and text imports, and
 * rename, edit, favorite and delete. Work finishes off the main thread, so each step polls the
 * state with idleUntil. View models built in one test share the app database, which the reopen
 * test relies on.
 */
package com.priviro.iptv.tv

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.priviro.iptv.tv.LocalServer.Route
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvViewModelTest {
    private val server = LocalServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = server.close()

    /**
     * Requires loading and refreshing to be false and items present, so it does not pass in the
     * middle of a refresh.
     */
    private fun loaded(model: TvViewModel) = model.state.value.let { !it.loading && !it.refreshing && it.items.isNotEmpty() }

    /**
     * The m3u fixture gives three items: two live channels and one movie.
     */
    private fun addLinkList(model: TvViewModel) {
        server.routes["/liste.m3u"] = Route(Catalogs.m3u(server.url("")))
        model.addPlaylist("Ev", server.url("/liste.m3u"), "m3u")
        idleUntil { loaded(model) }
    }

    @Test
    fun addLinkPlaylistDownloadsAndShowsItems() {
        val model = TvViewModel(app)
        // A non-http scheme sets the error at once, without a download.
        model.addPlaylist("Yanlış", "ftp://127.0.0.1/liste.m3u", "m3u")
        assertEquals("Geçerli bir http/https adresi girin.", model.state.value.error)
        addLinkList(model)
        val state = model.state.value
        assertEquals(listOf("Haber 24", "Spor 1"), state.live.map { it.name })
        assertEquals(listOf("Uzay Yolu (1979)"), state.movies.map { it.name })
        assertEquals("Ev", state.selectedPlaylist?.name)
        assertNull(state.error)
    }

    @Test
    fun reopeningReportsUnchangedThenDiffCounts() {
        addLinkList(TvViewModel(app))
        // A new view model on the same database opens the last playlist again from its cache.
        val again = TvViewModel(app)
        // The second model reopens the last playlist from the shared database; the server is
        // unchanged, so the status says the catalog did not change.
        idleUntil { loaded(again) && again.state.value.status.startsWith("Katalog değişmedi") }
        assertEquals("Ev", again.state.value.selectedPlaylist?.name)
        // The new body adds one live channel and sets an ETag for the next refresh.
        server.routes["/liste.m3u"] = Route(Catalogs.m3u(server.url(""), "\n#EXTINF:-1 group-title=\"Haber\",Yeni Kanal\n${server.url("/live/yeni.m3u8")}"), etag = "\"v2\"")
        again.refreshSelected()
        idleUntil { again.state.value.status == "Güncellendi · +1 yeni" }
        assertEquals(3, again.state.value.live.size)
        // The stored ETag is sent again and a 304 keeps the catalog as it is.
        again.refreshSelected()
        idleUntil { again.state.value.status.startsWith("Katalog güncel") }
        // Four items: three live channels and the movie, kept after the 304.
        assertEquals(4, again.state.value.items.size)
    }

    @Test
    fun failingServerKeepsSavedCatalog() {
        val model = TvViewModel(app)
        addLinkList(model)
        // With a 500 on refresh, the three saved items stay and error stays null; only the status
        // reports the failure.
        server.routes["/liste.m3u"] = Route("hata", 500)
        model.refreshSelected()
        idleUntil { model.state.value.status.startsWith("Güncelleme alınamadı") }
        assertEquals(3, model.state.value.items.size)
        assertNull(model.state.value.error)
        // With nothing saved, the failure shows as the catalog error.
        model.addPlaylist("Bozuk", server.url("/liste.m3u"), "m3u")
        idleUntil { model.state.value.catalogError == "HTTP 500 · 127.0.0.1" }
    }

    @Test
    fun fileAndTextImportsShowTheirItems() {
        val model = TvViewModel(app)
        // A blank URI is refused at once.
        model.addFilePlaylist("", " ")
        assertEquals("Dosya seçimi geçersiz.", model.state.value.error)
        // Text or a file that holds no list is refused without leaving an empty playlist behind.
        model.importPlaylistText("Bozuk", "düz metin", "m3u")
        idleUntil { model.state.value.error == "Liste boş veya geçersiz" }
        // An empty file is refused like invalid text, and the check below shows neither attempt
        // left a playlist.
        model.addFilePlaylist("", Uri.fromFile(File(app.cacheDir, "bos.m3u").apply { writeText("") }).toString())
        idleUntil { model.state.value.error == "Liste boş veya geçersiz" }
        assertTrue(model.repository.playlists().isEmpty())
        val file = File(app.cacheDir, "kanallar.m3u").apply { writeText(Catalogs.m3u("http://yerel")) }
        // With an empty name, the playlist takes the file's name, as asserted below.
        model.addFilePlaylist("", Uri.fromFile(file).toString())
        idleUntil { model.state.value.status == "Yerel katalog · 3 kayıt" }
        assertEquals("kanallar.m3u", model.state.value.selectedPlaylist?.name)
        // Rewriting the file with one more entry and calling refreshPlaylist rereads it: 3 becomes
        // 4.
        file.writeText(Catalogs.m3u("http://yerel", "\n#EXTINF:-1 group-title=\"Haber\",Ek\nhttp://yerel/live/ek.m3u8"))
        model.refreshPlaylist(model.state.value.selectedPlaylist!!)
        idleUntil { model.state.value.items.size == 4 }
        assertEquals("kanallar.m3u yeniden okundu · 4 kayıt", model.state.value.status)

        // Although passed as m3u, the JSON text yields the series with its two episodes.
        model.importPlaylistText("Metin", Catalogs.json("http://yerel"), "m3u")
        idleUntil { model.state.value.selectedPlaylist?.name == "Metin" && model.state.value.status.startsWith("Yerel katalog") }
        assertEquals(listOf("Kuzey"), model.state.value.series.map { it.name })
        assertEquals(2, model.state.value.series.single().episodes.size)
        // A hyphenated type declared on #EXTINF wins over a film group.
        model.importPlaylistText("Tür", "#EXTM3U\n#EXTINF:-1 type=\"Live-TV\" group-title=\"Filmler\",Sinema TV\nhttp://yerel/sinema.mp4", "m3u")
        idleUntil { model.state.value.selectedPlaylist?.name == "Tür" && model.state.value.status.startsWith("Yerel katalog") }
        assertEquals(listOf("Sinema TV"), model.state.value.live.map { it.name })
    }

    @Test
    fun renameEditLinkFavoriteAndDeleteChangeState() {
        val model = TvViewModel(app)
        addLinkList(model)
        val id = model.state.value.selectedPlaylist!!.id
        // The name is trimmed before it is saved.
        model.renamePlaylist(id, "  Salon ")
        idleUntil { model.state.value.selectedPlaylist?.name == "Salon" }
        server.routes["/yeni.json"] = Route(Catalogs.json(server.url("")))
        // An empty name keeps the existing one, as the next assertion shows.
        model.updateLinkPlaylist(id, "", server.url("/yeni.json"), "json")
        idleUntil { model.state.value.selectedPlaylist?.url == server.url("/yeni.json") }
        assertEquals("Salon", model.state.value.playlists.single().name)
        // The new address is fetched at once, though the old one was refreshed moments ago.
        idleUntil { loaded(model) && model.state.value.series.isNotEmpty() }

        val channel = model.state.value.live.first()
        model.toggleFavorite(channel)
        idleUntil { channel.url in model.state.value.favorites }
        // Favorites are stored by URL.
        assertEquals(setOf(channel.url), model.repository.favorites())
        model.toggleFavorite(channel)
        idleUntil { model.state.value.favorites.isEmpty() }

        model.deletePlaylist(model.state.value.selectedPlaylist!!)
        idleUntil { model.state.value.playlists.isEmpty() }
        assertNull(model.state.value.selectedPlaylist)
        assertTrue(model.state.value.items.isEmpty())
        // Deleting the selected playlist leaves the last_playlist_id setting empty.
        assertEquals("", model.repository.database.setting("last_playlist_id"))
    }
}
