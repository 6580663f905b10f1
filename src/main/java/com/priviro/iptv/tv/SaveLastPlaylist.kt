/*
 * Stores a playlist's id as the last_playlist_id setting, wrapping any failure in a Result.
 */
package com.priviro.iptv.tv

import com.priviro.iptv.tv.data.Playlist

fun saveLastPlaylist(
    model: TvViewModel,
    playlist: Playlist
): Result<Unit> = runCatching {
    model.repository.database.setSetting("last_playlist_id", playlist.id.toString())
}
