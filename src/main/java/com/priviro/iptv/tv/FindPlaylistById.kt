/*
 * Looks up one playlist by id, giving null when none matches.
 */
package com.priviro.iptv.tv

import com.priviro.iptv.tv.data.Playlist

fun findPlaylistById(
    model: TvViewModel,
    id: Long
): Playlist? = model.repository.playlists().firstOrNull { it.id == id }
