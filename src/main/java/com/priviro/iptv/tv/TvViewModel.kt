/*
 * Keeps the TV screen's whole UI state in one StateFlow and changes it in response to user
 * actions: choosing, adding, importing, renaming, editing and deleting playlists, fetching and
 * adding GitHub catalog lists, toggling favorites and saving watch progress. Each action copies
 * the current TvUiState with changed fields, runs storage or network work on Dispatchers.IO, and
 * publishes the result from viewModelScope. Selecting a playlist first shows its saved items and
 * then, for http/https addresses, calls refresh, which is limited by a per-playlist cooldown and
 * by one refresh job tracked through refreshPlaylistId. The selection and refresh coroutines check
 * that their playlist is still selected before writing, so a late result from an earlier choice
 * does not replace the current one.
 */
package com.priviro.iptv.tv

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.priviro.iptv.tv.data.CatalogItem
import com.priviro.iptv.tv.data.GitHubSource
import com.priviro.iptv.tv.data.Playlist
import com.priviro.iptv.tv.data.PlaylistRepository
import com.priviro.iptv.tv.data.WatchRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The Application is passed to the repository, and the view model itself is passed to each helper
 * call run on IO.
 */
class TvViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The same instance is also returned by repository().
     */
    internal val repository = PlaylistRepository(application)
    private val _state = MutableStateFlow(TvUiState())
    /**
     * Holds the coroutine that loads cached items for the latest selectPlaylist call. It is
     * cancelled when another playlist is chosen or when the selected playlist is deleted.
     */
    private var selectingJob: Job? = null
    private var refreshJob: Job? = null
    /**
     * Id of the playlist that refreshJob is working on; 0L is written whenever the jobs are
     * cancelled for a new selection or a deletion. refresh uses it with isActive to avoid starting
     * a second refresh for the same playlist.
     */
    private var refreshPlaylistId = 0L
    /**
     * Maps playlist id to the wall-clock millis of its last successful refresh. It is written only
     * in refresh's success branch, and entries are removed when a playlist is deleted or its
     * address changes.
     */
    private val lastAutoRefresh = HashMap<Long, Long>()
    val state: StateFlow<TvUiState> = _state.asStateFlow()

    /**
     * At startup, reads the saved snapshot on IO, publishes playlists, sources, favorites and
     * history, and then reopens the last used playlist.
     */
    init {
        viewModelScope.launch {
            val snapshot = withContext(Dispatchers.IO) {
                TvViewModelSnapshot(this@TvViewModel)()
            }
            _state.value = _state.value.copy(
                playlists = snapshot.playlists,
                githubSources = snapshot.sources,
                favorites = snapshot.favorites,
                history = snapshot.history
            )
            // If the saved id matches no playlist, for example after that playlist was deleted,
            // nothing is selected. The playlists are published first, so the selection starts from
            // state that already holds them.
            snapshot.playlists.firstOrNull { it.id == snapshot.lastPlaylistId }?.let { selectPlaylist(it) }
        }
    }

    /**
     * Reloads the playlist list and swaps the selected playlist for its fresh copy with the same
     * id. If that id is no longer in the list, the old object stays selected. The work runs in its
     * own coroutine, so callers continue without waiting for it.
     */
    fun reloadLocalState() {
        viewModelScope.launch {
            val playlists = withContext(Dispatchers.IO) { loadPlaylists(this@TvViewModel) }
            val selected = _state.value.selectedPlaylist?.let { current ->
                playlists.firstOrNull { it.id == current.id } ?: current
            }
            _state.value = _state.value.copy(playlists = playlists, selectedPlaylist = selected)
        }
    }

    /**
     * Re-selecting the open playlist while items are shown only tries an auto refresh, and
     * re-selecting it while it is still empty and loading does nothing. Every other case restarts
     * loading from the saved catalog. Example: playlist 7 is open with 120 items and was last
     * refreshed 5 s ago; 5_000 < 20_000, so no refresh runs and the method returns.
     */
    fun selectPlaylist(playlist: Playlist) {
        val current = _state.value
        if (current.selectedPlaylist?.id == playlist.id) {
            if (current.items.isNotEmpty()) {
                if (!current.refreshing && shouldAutoRefresh(playlist.id)) {
                    refresh(playlist, force = false)
                }
                return
            }
            if (current.loading || current.refreshing) return
        }
        // Both jobs are cancelled before the selection changes, so neither can write items or
        // status for the previous playlist.
        selectingJob?.cancel()
        refreshJob?.cancel()
        refreshPlaylistId = 0L
        // loading is set to true and refreshing is cleared at once, so the screen shows the new
        // playlist before any IO finishes.
        _state.value = current.copy(
            selectedPlaylist = playlist,
            items = if (current.selectedPlaylist?.id == playlist.id) current.items else emptyList(),
            loading = true,
            error = null,
            catalogError = null,
            status = "Kayıtlı katalog açılıyor…",
            refreshing = false
        )
        selectingJob = viewModelScope.launch {
            val cached = withContext(Dispatchers.IO) { loadCachedItems(this@TvViewModel, playlist) }
            // The user may have chosen another playlist while the cache was being read. In that
            // case the result is dropped.
            val stillSelected = _state.value.selectedPlaylist?.id == playlist.id
            if (!stillSelected) return@launch

            // A null cache keeps the items already shown. loading stays true while there is
            // nothing to show, and refresh or the local branch below clears it.
            _state.value = _state.value.copy(
                items = cached ?: _state.value.items,
                loading = cached.isNullOrEmpty(),
                status = if (cached.isNullOrEmpty()) "Katalog yükleniyor…" else "Kayıtlı katalog açıldı · ${cached.size} kayıt"
            )

            // Uzak adresler arka planda yenilenir; yerel listeler kayıtlı içerikle kalır.
            withContext(Dispatchers.IO) { saveLastPlaylist(this@TvViewModel, playlist) }
            // Only http/https lists are fetched. The cooldown applies unless nothing is saved to
            // show, since a skipped refresh would leave the loading state on.
            if (playlist.url.startsWith("http://", true) || playlist.url.startsWith("https://", true)) {
                refresh(playlist, force = cached.isNullOrEmpty())
            } else {
                // A list that is not http/https is never fetched, so the saved content is final
                // and loading ends here.
                _state.value = _state.value.copy(
                    loading = false,
                    refreshing = false,
                    status = if (cached.isNullOrEmpty()) "Yerel liste boş" else "Yerel katalog · ${cached.size} kayıt"
                )
            }
        }
    }

    /**
     * A playlist with no entry counts as last refreshed at 0, so it is always due. Example: last
     * success at 100_000 and now 115_000 gives 15_000 < 20_000, so the result is false; at 120_000
     * the result is true.
     */
    private fun shouldAutoRefresh(playlistId: Long): Boolean {
        val lastAttempt = lastAutoRefresh[playlistId] ?: 0L
        return System.currentTimeMillis() - lastAttempt >= AUTO_REFRESH_COOLDOWN_MS
    }

    fun addPlaylist(name: String, url: String, format: String) {
        val cleanUrl = url.trim()
        if (!cleanUrl.startsWith("https://", true) && !cleanUrl.startsWith("http://", true)) {
            _state.value = _state.value.copy(error = "Geçerli bir http/https adresi girin.")
            return
        }
        _state.value = _state.value.copy(loading = true, error = null, status = "Liste ekleniyor…")
        viewModelScope.launch {
            try {
                // A non-positive id means the playlist was not stored. require then throws, and
                // the catch below turns its message into the error.
                val id = withContext(Dispatchers.IO) {
                    TvViewModelAddPlaylistId(this@TvViewModel, name, cleanUrl, format)()
                }
                require(id > 0) { "Liste kaydedilemedi." }
                // The list reload runs concurrently with the lookup below. selectPlaylist then
                // takes over the loading flag set before launch.
                reloadLocalState()
                val added = withContext(Dispatchers.IO) { TvViewModelAddPlaylistPlaylist(this@TvViewModel, id)() }
                selectPlaylist(added)
            } catch (error: Throwable) {
                _state.value = _state.value.copy(
                    loading = false,
                    error = error.message ?: "Liste eklenemedi"
                )
            }
        }
    }

    /**
     * Imports a playlist from a local file URI. The flow matches addPlaylist, except that it
     * checks only that the URI is not blank.
     */
    fun addFilePlaylist(name: String, localUri: String) {
        if (localUri.isBlank()) {
            _state.value = _state.value.copy(error = "Dosya seçimi geçersiz.")
            return
        }
        _state.value = _state.value.copy(
            loading = true,
            error = null,
            status = "Dosya içe aktarılıyor…"
        )
        viewModelScope.launch {
            runCatching {
                val id = withContext(Dispatchers.IO) { TvViewModelAddFilePlaylistId(this@TvViewModel, localUri, name)() }
                require(id > 0) { "Dosya içe aktarılamadı" }
                reloadLocalState()
                val playlist = withContext(Dispatchers.IO) { TvViewModelAddFilePlaylistPlaylist(this@TvViewModel, id)() }
                // loading is cleared before selectPlaylist, which sets it again while the new
                // playlist's items load.
                _state.value = _state.value.copy(
                    loading = false,
                    status = "${playlist.name} listesi eklendi"
                )
                selectPlaylist(playlist)
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    loading = false,
                    error = error.message ?: "Dosya içe aktarılamadı"
                )
            }
        }
    }

    /**
     * Takes one of three paths. A local file is read again and its count is reported. Any other
     * address that is not http/https only gets a status message. A remote address is refreshed
     * only when it is the selected playlist.
     */
    fun refreshPlaylist(playlist: Playlist, force: Boolean = true) {
        if (playlist.isLocalFile) {
            _state.value = _state.value.copy(
                loading = true,
                status = "Dosya yeniden okunuyor…",
                error = null
            )
            viewModelScope.launch {
                runCatching {
                    // The helper's count goes into the status text; the playlist list itself comes
                    // from reloadLocalState.
                    val count = withContext(Dispatchers.IO) { reloadedItemCount(this@TvViewModel, playlist) }
                    _state.value = _state.value.copy(
                        loading = false,
                        status = "${playlist.name} yeniden okundu · $count kayıt"
                    )
                    reloadLocalState()
                    // Açık olan liste buysa öğeleri de yeniden yükle.
                    val selected = _state.value.selectedPlaylist?.id == playlist.id
                    if (selected) {
                        val updated = withContext(Dispatchers.IO) { findPlaylistById(this@TvViewModel, playlist.id) }
                        val items = withContext(Dispatchers.IO) { cachedItemsOf(this@TvViewModel, updated) }.orEmpty()
                        _state.value = _state.value.copy(items = items)
                    }
                }.onFailure { error ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = error.message ?: "Dosya yeniden okunamadı"
                    )
                }
            }
            return
        }

        val urlIsRemote = playlist.url.startsWith("http://", true) || playlist.url.startsWith("https://", true)
        if (!urlIsRemote) {
            _state.value = _state.value.copy(status = "Yerel liste yenileme gerektirmez")
            return
        }
        // Remote playlists that are not selected are ignored here, and refresh would return early
        // for them anyway.
        if (_state.value.selectedPlaylist?.id == playlist.id) refresh(playlist, force)
    }

    /**
     * An unknown id is ignored, and a blank name keeps the old one. The URL and format are passed
     * through unchanged, so only the name can change.
     */
    fun renamePlaylist(id: Long, name: String) {
        val playlist = _state.value.playlists.firstOrNull { it.id == id } ?: return
        val safeName = name.trim().ifBlank { playlist.name }
        viewModelScope.launch(Dispatchers.IO) {
            updatePlaylistLink(this@TvViewModel, id, safeName, playlist.url, playlist.format, playlist)
            val playlists = loadPlaylists(this@TvViewModel)
            _state.value = _state.value.copy(
                playlists = playlists,
                selectedPlaylist = _state.value.selectedPlaylist?.let { selected -> playlists.firstOrNull { it.id == selected.id } ?: selected },
                status = "Liste adı güncellendi"
            )
        }
    }

    /**
     * Replaces a playlist's name, address and format. The address must be http/https, just as in
     * addPlaylist.
     */
    fun updateLinkPlaylist(id: Long, name: String, url: String, format: String) {
        val playlist = _state.value.playlists.firstOrNull { it.id == id } ?: return
        val cleanUrl = url.trim()
        if (!cleanUrl.startsWith("https://", true) && !cleanUrl.startsWith("http://", true)) {
            _state.value = _state.value.copy(error = "Geçerli bir http/https adresi girin.")
            return
        }

        _state.value = _state.value.copy(
            loading = true,
            status = "Liste güncelleniyor…",
            error = null
        )
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val safeName = name.trim().ifBlank { playlist.name }
                    // Any format other than json, in any letter case, is stored as m3u. For
                    // example, "JSON" becomes "json" and "xml" becomes "m3u".
                    val safeFormat = if (format.equals("json", true)) "json" else "m3u"
                    updatePlaylistLink(this@TvViewModel, id, safeName, cleanUrl, safeFormat, playlist)
                }
                reloadLocalState()
                val updated = withContext(Dispatchers.IO) { findPlaylistById(this@TvViewModel, id) } ?: return@launch
                _state.value = _state.value.copy(
                    loading = false,
                    status = "Liste güncellendi"
                )
                // The cooldown belongs to the old address, so the new one is fetched at once.
                lastAutoRefresh.remove(id)
                // Re-selecting the open playlist finds its items still shown. With the cooldown
                // entry removed, shouldAutoRefresh is true, so refresh(force = false) fetches the
                // new address right away.
                if (_state.value.selectedPlaylist?.id == id) selectPlaylist(updated)
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    loading = false,
                    error = error.message ?: "Liste güncellenemedi"
                )
            }
        }
    }

    /**
     * Stores playlist text supplied directly, with name and format, as a new playlist and opens
     * it. No address check is done here.
     */
    fun importPlaylistText(name: String, source: String, format: String) {
        _state.value = _state.value.copy(loading = true, error = null, status = "Dosya içe aktarılıyor…")
        viewModelScope.launch {
            runCatching {
                val id = withContext(Dispatchers.IO) { TvViewModelImportPlaylistTextId(this@TvViewModel, name, source, format)() }
                require(id > 0) { "Dosya içe aktarılamadı" }
                reloadLocalState()
                val playlist = withContext(Dispatchers.IO) { importedPlaylist(this@TvViewModel, id) }
                _state.value = _state.value.copy(
                    loading = false,
                    status = "${playlist.name} içe aktarıldı"
                )
                selectPlaylist(playlist)
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    loading = false,
                    error = error.message ?: "Dosya içe aktarılamadı"
                )
            }
        }
    }

    /**
     * A manual refresh always skips the cooldown.
     */
    fun refreshSelected() {
        _state.value.selectedPlaylist?.let { refreshPlaylist(it, force = true) }
    }

    /**
     * Lets other screens show an error. It also stops any loading indicator.
     */
    fun reportError(message: String) {
        _state.value = _state.value.copy(loading = false, error = message)
    }

    /**
     * Downloads a GitHub user's catalog list and keeps it as githubPreview until addGitHubPreview
     * or discardGitHubPreview. A catalogType of "vod" is labelled VOD, and every other value is
     * labelled live. On failure, playlists and sources are read again from storage so the saved
     * lists stay on screen.
     */
    fun fetchGitHub(username: String, catalogType: String) {
        if (username.isBlank()) {
            _state.value = _state.value.copy(error = "GitHub kullanıcı adını girin.")
            return
        }
        // githubLoading and refreshing are set together and cleared together in both outcomes.
        _state.value = _state.value.copy(
            error = null,
            status = "GitHub · $username · ${if (catalogType == "vod") "VOD" else "Canlı"} listesi indiriliyor…",
            refreshing = true,
            githubLoading = true
        )
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { TvViewModelFetchGitHub(this@TvViewModel, username, catalogType)() }
            }.onSuccess { (result, playlists, sources) ->
                _state.value = _state.value.copy(
                    playlists = playlists,
                    githubSources = sources,
                    githubPreview = result,
                    status = "${result.source.repository}/${result.source.fileName}: ${result.newItems.size} yeni kayıt hazır, ${result.duplicateCount} mevcut liste bulundu" +
                        (if (result.posterUpdates > 0) ", ${result.posterUpdates} poster/açıklama güncellendi" else "") +
                        (if (result.skippedCount > 0) ", ${result.skippedCount} geçersiz kayıt atlandı" else ""),
                    error = null,
                    refreshing = false,
                    githubLoading = false
                )
            }.onFailure { error ->
                val (playlists, sources) = withContext(Dispatchers.IO) { TvViewModelFetchGitHubLocal(this@TvViewModel)() }
                _state.value = _state.value.copy(
                    playlists = playlists,
                    githubSources = sources,
                    error = error.message ?: "GitHub listesi alınamadı",
                    status = "GitHub yenilemesi başarısız · kayıtlı listeler korunuyor",
                    refreshing = false,
                    githubLoading = false
                )
            }
        }
    }

    /**
     * Adds only the preview items whose URL the user ticked. No selection leaves state unchanged
     * apart from the error. The full preview stays in state until the add succeeds, so after a
     * failure the user can choose again.
     */
    fun addGitHubPreview(selectedUrls: Set<String>) {
        val preview = _state.value.githubPreview ?: return
        val selectedItems = preview.newItems.filter { it.url in selectedUrls }
        if (selectedItems.isEmpty()) {
            _state.value = _state.value.copy(error = "En az bir liste seçin.", githubLoading = false)
            return
        }
        // Only the filtered items go to storage; the other preview fields are copied unchanged.
        val selectedPreview = preview.copy(newItems = selectedItems)
        _state.value = _state.value.copy(
            error = null,
            status = "${selectedItems.size} GitHub listesi toplu olarak ekleniyor…",
            refreshing = true,
            githubLoading = true
        )
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { TvViewModelAddGitHubPreview(this@TvViewModel, selectedPreview)() }
            }.onSuccess { (result, playlists, sources) ->
                _state.value = _state.value.copy(
                    playlists = playlists,
                    githubSources = sources,
                    githubPreview = null,
                    status = "Toplu ekleme tamamlandı: ${result.addedCount} eklendi, ${result.duplicateCount} tekrar atlandı" +
                        if (result.skippedCount > 0) ", ${result.skippedCount} kayıt atlandı" else "",
                    error = null,
                    refreshing = false,
                    githubLoading = false
                )
            }.onFailure { error ->
                val (playlists, sources) = withContext(Dispatchers.IO) { TvViewModelAddGitHubPreviewLocal(this@TvViewModel)() }
                _state.value = _state.value.copy(
                    playlists = playlists,
                    githubSources = sources,
                    error = error.message ?: "GitHub listeleri eklenemedi",
                    status = "Toplu ekleme tamamlanamadı · mevcut listeler korundu",
                    refreshing = false,
                    githubLoading = false
                )
            }
        }
    }

    /**
     * Drops the preview without storing anything.
     */
    fun discardGitHubPreview() {
        _state.value = _state.value.copy(githubPreview = null, status = "GitHub önizlemesi kapatıldı")
    }

    /**
     * Returns early when the playlist is not selected, when it is inside its cooldown and not
     * forced, or when a refresh for the same playlist is still running. A running refresh for a
     * different id is cancelled and replaced.
     */
    private fun refresh(playlist: Playlist, force: Boolean) {
        if (_state.value.selectedPlaylist?.id != playlist.id) return
        if (!force && !shouldAutoRefresh(playlist.id)) return
        if (refreshJob?.isActive == true && refreshPlaylistId == playlist.id) return

        refreshJob?.cancel()
        refreshPlaylistId = playlist.id
        refreshJob = viewModelScope.launch {
            // loading is set only when nothing is shown yet, so an existing list stays visible
            // while refreshing is true.
            _state.value = _state.value.copy(
                loading = _state.value.items.isEmpty(),
                error = null,
                catalogError = null,
                refreshing = true
            )

            val outcome = runCatching {
                withContext(Dispatchers.IO) { refreshOutcome(this@TvViewModel, playlist) }
            }
            // The result is discarded if the user switched playlists while the fetch ran.
            if (_state.value.selectedPlaylist?.id != playlist.id) return@launch

            // Only a success starts the cooldown. After a failure the next selection may try again
            // at once.
            outcome.onSuccess { result ->
                lastAutoRefresh[playlist.id] = System.currentTimeMillis()
                val current = _state.value

                // When the source is unchanged the shown items are kept and only the flags and
                // status change.
                if (result.notModified || !result.changed) {
                    _state.value = current.copy(
                        loading = false,
                        refreshing = false,
                        catalogError = null,
                        status = if (result.notModified) "Katalog güncel · kayıtlı içerik kullanılıyor"
                            else "Katalog değişmedi · kayıtlı içerik kullanılıyor"
                    )
                    return@onSuccess
                }

                // The count prefers the fetched itemCount, then the selected playlist's saved
                // count, then the number of items. Example: a fetched count of 0 with a saved
                // count of 50 gives 50; a fetched count of 230 gives 230.
                val items = result.items ?: current.items
                val count = result.itemCount.takeIf { it > 0 } ?: current.selectedPlaylist?.itemCount ?: items.size
                val updatedPlaylists = current.playlists.map { saved ->
                    if (saved.id == playlist.id) saved.copy(itemCount = count) else saved
                }
                val updatedSelected = current.selectedPlaylist?.copy(itemCount = count)
                val status = buildString {
                    append("Güncellendi")
                    if (result.added > 0) append(" · +${result.added} yeni")
                    if (result.updated > 0) append(" · ${result.updated} güncellendi")
                    if (result.deleted > 0) append(" · ${result.deleted} silindi")
                    // A change with no added, updated or deleted items is reported as an order
                    // update.
                    if (result.added == 0 && result.updated == 0 && result.deleted == 0) append(" · sıralama güncellendi")
                }
                _state.value = current.copy(
                    playlists = updatedPlaylists,
                    selectedPlaylist = updatedSelected,
                    items = items,
                    loading = false,
                    refreshing = false,
                    catalogError = null,
                    status = status
                )
            }.onFailure { error ->
                // Uzak sunucu yanıt vermese bile daha önce indirilen katalogla uygulama kullanılabilir kalır.
                val current = _state.value
                // With items already shown, the failure is only logged and described in the
                // status. With no items, it becomes both error and catalogError.
                val hasCachedItems = current.items.isNotEmpty()
                Log.e("TvViewModel", "Katalog yenilenemedi: ${playlist.name} · ${playlist.url}", error)
                _state.value = current.copy(
                    loading = false,
                    refreshing = false,
                    error = if (hasCachedItems) null else error.message,
                    catalogError = if (hasCachedItems) null else (error.message ?: "Liste yüklenemedi"),
                    status = if (hasCachedItems) "Güncelleme alınamadı · kayıtlı katalog çevrimdışı kullanılabilir"
                        else "Liste yüklenemedi"
                )
            }
        }
    }

    /**
     * The favorite's new value comes from the state at call time: a URL not yet in favorites is
     * added, otherwise it is removed. With no playlist selected, 0 is stored as the playlist id.
     */
    fun toggleFavorite(item: CatalogItem) {
        val playlistId = _state.value.selectedPlaylist?.id ?: 0L
        val favorite = item.url !in _state.value.favorites
        viewModelScope.launch {
            // Only the write runs on IO; the state is updated on the main thread with the others.
            withContext(Dispatchers.IO) { repository.setFavorite(item, playlistId, favorite) }
            // The state is read again after the write, so changes made while the write ran are
            // kept.
            val current = _state.value
            _state.value = current.copy(
                favorites = if (favorite) current.favorites + item.url else current.favorites - item.url
            )
        }
    }

    /**
     * Deletes a playlist. If it is the saved last playlist, the setting is cleared so the next
     * start does not try to reopen it.
     */
    fun deletePlaylist(playlist: Playlist) {
        viewModelScope.launch {
            // Storage is written on IO; the jobs, the cooldown map and the state stay on the main
            // thread.
            val playlists = withContext(Dispatchers.IO) {
                repository.database.deletePlaylist(playlist.id)
                if (repository.database.setting(KEY_LAST_PLAYLIST) == playlist.id.toString()) {
                    repository.database.setSetting(KEY_LAST_PLAYLIST, "")
                }
                repository.playlists()
            }
            lastAutoRefresh.remove(playlist.id)
            // Only when the deleted playlist was selected are its jobs stopped and its items,
            // flags and catalog error cleared. Otherwise the current view is left as it is.
            val wasSelected = _state.value.selectedPlaylist?.id == playlist.id
            if (wasSelected) {
                selectingJob?.cancel()
                refreshJob?.cancel()
                refreshPlaylistId = 0L
            }
            _state.value = _state.value.copy(
                playlists = playlists,
                selectedPlaylist = if (wasSelected) null else _state.value.selectedPlaylist,
                items = if (wasSelected) emptyList() else _state.value.items,
                loading = if (wasSelected) false else _state.value.loading,
                refreshing = if (wasSelected) false else _state.value.refreshing,
                catalogError = if (wasSelected) null else _state.value.catalogError,
                status = "Liste kaldırıldı"
            )
        }
    }

    /**
     * Stores a watch record and then publishes the full history read back from storage.
     */
    fun saveProgress(record: WatchRecord) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.database.saveProgress(record)
            val history = repository.history()
            _state.value = _state.value.copy(history = history)
        }
    }

    /**
     * Gives the same repository as the property above.
     */
    fun repository(): PlaylistRepository = repository

    companion object {
        private const val KEY_LAST_PLAYLIST = "last_playlist_id"
        /**
         * 20 seconds between automatic refreshes of the same playlist. Forced refreshes ignore it.
         */
        private const val AUTO_REFRESH_COOLDOWN_MS = 20_000L
    }

    /**
     * Groups the data read from storage at startup. lastPlaylistId is the id of the playlist to
     * reopen.
     */
    data class LocalSnapshot(
        val playlists: List<Playlist>,
        val sources: List<GitHubSource>,
        val favorites: Set<String>,
        val history: List<WatchRecord>,
        val lastPlaylistId: Long
    )
}
