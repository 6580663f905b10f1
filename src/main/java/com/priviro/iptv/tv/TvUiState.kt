/*
 * Holds one immutable snapshot of TV screen state: playlists, GitHub sources and preview, the
 * selected playlist's catalog items, favorites, history, loading flags and messages; derived
 * getters split the items by content type.
 */
package com.priviro.iptv.tv

import com.priviro.iptv.tv.data.CatalogItem
import com.priviro.iptv.tv.data.GitHubFetchResult
import com.priviro.iptv.tv.data.GitHubSource
import com.priviro.iptv.tv.data.Playlist
import com.priviro.iptv.tv.data.WatchRecord

/**
 * Defaults describe an idle, empty screen with nothing selected or loaded.
 */
data class TvUiState(
    val playlists: List<Playlist> = emptyList(),
    val githubSources: List<GitHubSource> = emptyList(),
    val githubPreview: GitHubFetchResult? = null,
    val selectedPlaylist: Playlist? = null,
    val items: List<CatalogItem> = emptyList(),
    val favorites: Set<String> = emptySet(),
    val history: List<WatchRecord> = emptyList(),
    val loading: Boolean = false,
    val status: String = "Hazır · liste ekleyin veya bir liste seçin",
    val error: String? = null,
    val catalogError: String? = null,
    val refreshing: Boolean = false,
    val githubLoading: Boolean = false,
) {
    /**
     * Each getter re-filters items on every access rather than caching.
     */
    val movies get() = items.filter { it.contentType == "movie" }
    val series get() = items.filter { it.contentType == "series" }
    val live get() = items.filter { it.contentType == "live" }
    /**
     * Only the literal "unknown" lands here, so an item with any other unlisted type appears in
     * none of these four lists.
     */
    val other get() = items.filter { it.contentType == "unknown" }
}
