package com.priviro.iptv.tv.player

import android.util.Log

import com.priviro.iptv.tv.data.CatalogItem

/**
 * Canlı kanal listesini yükler; hata olursa loglanır ve boş liste döner.
 */
internal suspend fun PlayerActivity.loadExpandedLiveQueue(): List<CatalogItem> =
    runCatching { loadLiveQueue() }
        .onFailure { Log.e("PlayerActivity", "Kanal listesi yüklenemedi", it) }
        .getOrDefault(emptyList())
