/*
 * Tests the GitHub import flow of TvViewModel against a stub that is started before each test.
 * fetchGitHub builds a preview of new, duplicate, updated and skipped entries. addGitHubPreview
 * adds only the chosen new entries, and discardGitHubPreview drops the preview. Each fetch waits
 * until githubLoading is false, so assertions read a settled state, and a fetch that fails leaves
 * the saved GitHub sources in place.
 */
package com.priviro.iptv.tv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GitHubRawStub

@RunWith(RobolectricTestRunner::class)
class GitHubImportTest {
    private val model = TvViewModel(ApplicationProvider.getApplicationContext<Application>())

    @Before
    fun startStub() = GitHubRawStub.start()

    /**
     * Returns only when githubLoading is false again; failed fetches clear it too, which the 404
     * case in the second test relies on.
     */
    private fun fetch(user: String, type: String) {
        model.fetchGitHub(user, type)
        idleUntil { !model.state.value.githubLoading }
    }

    @Test
    fun previewCountsThenChosenListsAreAdded() {
        // Seeds a stored playlist before the fetch so the preview has existing lists to compare
        // against.
        model.repository.addPlaylist("Elle eklenen", "http://127.0.0.1:8089/haber.m3u", "m3u")
        fetch("ornek", "live")
        val preview = model.state.value.githubPreview!!
        assertEquals(listOf("Spor", "Sağlayıcı (Xtream)"), preview.newItems.map { it.name })
        assertEquals("http://127.0.0.1:8089/get.php?username=ali&password=gizli&type=m3u&output=ts", preview.newItems[1].url)
        // Order is duplicateCount, posterUpdates, skippedCount, the same three numbers the status
        // line reports.
        assertEquals(listOf(2, 1, 2), listOf(preview.duplicateCount, preview.posterUpdates, preview.skippedCount))
        assertEquals("gunestv/live2.json: 2 yeni kayıt hazır, 2 mevcut liste bulundu, 1 poster/açıklama güncellendi, 2 geçersiz kayıt atlandı", model.state.value.status)

        // An empty selection only sets the error; nothing is added and the preview stays.
        model.addGitHubPreview(emptySet())
        assertEquals("En az bir liste seçin.", model.state.value.error)
        // Entries are chosen by URL, so only the Xtream entry is added.
        model.addGitHubPreview(setOf(preview.newItems[1].url))
        idleUntil { model.state.value.githubPreview == null && !model.state.value.githubLoading }
        val added = model.state.value.playlists.single { it.name == "Sağlayıcı (Xtream)" }
        assertEquals("GitHub", added.sourceLabel)
        // Two playlists: the seeded one plus the single entry chosen above.
        assertEquals(2, model.state.value.playlists.size)
        assertEquals(1, model.state.value.githubSources.single().lastAddedCount)

        // The entry added above now counts as a duplicate, so duplicateCount goes from 2 to 3 and
        // only Spor is left as new.
        fetch("ornek", "live")
        assertEquals(listOf("Spor"), model.state.value.githubPreview!!.newItems.map { it.name })
        assertEquals(3, model.state.value.githubPreview!!.duplicateCount)
        model.discardGitHubPreview()
        assertNull(model.state.value.githubPreview)
    }

    @Test
    fun userRepoVodListAndErrors() {
        // The "user/repo" form; the source id joins user, repo and type with colons.
        fetch("ornek/arsiv", "vod")
        val preview = model.state.value.githubPreview!!
        assertEquals(listOf("Filmler", "Diziler"), preview.newItems.map { it.name })
        assertEquals("json", preview.newItems[0].sourceFormat)
        assertEquals("ornek:arsiv:vod", preview.source.id)

        // A blank user name is refused at once, so no wait is needed before reading the error.
        model.fetchGitHub(" ", "live")
        assertEquals("GitHub kullanıcı adını girin.", model.state.value.error)
        // The failing fetch keeps githubSources as it was, so only the vod source from the first
        // fetch is listed.
        fetch("bilinmeyen", "live")
        assertEquals("HTTP 404 · raw.githubusercontent.com", model.state.value.error)
        assertEquals("GitHub yenilemesi başarısız · kayıtlı listeler korunuyor", model.state.value.status)
        assertEquals(listOf("ornek:arsiv:vod"), model.state.value.githubSources.map { it.id })
    }
}
