/*
 * Finds a stored playlist by id in the repository's list; first throws NoSuchElementException if
 * no playlist matches.
 */
package com.priviro.iptv.tv

import com.priviro.iptv.tv.data.Playlist

class TvViewModelAddPlaylistPlaylist(
    private val viewModel: TvViewModel,
    private val id: Long
) {
    suspend operator fun invoke(): Playlist {
        return viewModel.repository.playlists().first { it.id == id }
    }
}
