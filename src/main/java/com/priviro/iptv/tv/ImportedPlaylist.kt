/*
 * Fetches a stored playlist by id, throwing NoSuchElementException when none matches.
 */
package com.priviro.iptv.tv

import com.priviro.iptv.tv.data.Playlist

fun importedPlaylist(
    model: TvViewModel,
    id: Long
): Playlist = model.repository.playlists().first { it.id == id }
