package com.priviro.iptv.tv.player

import android.util.Log

import com.priviro.iptv.tv.data.CatalogItem

import kotlinx.coroutines.sync.withLock

/**
 * Oynatma kaydını yazar; hatalar yalnızca loglanır.
 * Canlı kanallarda son kanal kaydı mutex altında ve yalnızca belirteç hâlâ güncelse yazılır.
 */
internal suspend fun PlayerActivity.recordPlayback(
    isLive: Boolean,
    item: CatalogItem,
    positionMs: Long,
    durationMs: Long,
    token: Int
) {
    runCatching {
        if (isLive) {
            // Holding the lock across both the token check and the save keeps concurrent live
            // saves from interleaving.
            lastChannelMutex.withLock {
                // Daha yeni bir kanal başladıysa eski kanal yazılmaz.
                if (token == lastChannelToken) {
                    // Live entries save zero position and duration, because only the channel
                    // itself is recorded.
                    database.savePlaybackState(item, playlistId, 0L, 0L, true)
                    Log.d("PlayerActivity", "Son kanal kaydedildi: ${item.name}")
                }
            }
        } else {
            database.savePlaybackState(item, playlistId, positionMs, durationMs, false)
        }
    }.onFailure { error ->
        Log.e("PlayerActivity", "Oynatma kaydı yazılamadı: ${item.name}", error)
    }
}
