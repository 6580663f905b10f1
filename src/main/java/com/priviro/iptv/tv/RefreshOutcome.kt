/*
 * Asks the repository to refresh a playlist and returns its outcome unchanged.
 */
package com.priviro.iptv.tv

import com.priviro.iptv.tv.data.Playlist
import com.priviro.iptv.tv.data.RefreshOutcome

fun refreshOutcome(
    model: TvViewModel,
    playlist: Playlist
): RefreshOutcome = model.repository.refresh(playlist)
