/*
 * Lists every playlist the view model's repository holds.
 */
package com.priviro.iptv.tv

import com.priviro.iptv.tv.data.Playlist

fun loadPlaylists(model: TvViewModel): List<Playlist> = model.repository.playlists()
