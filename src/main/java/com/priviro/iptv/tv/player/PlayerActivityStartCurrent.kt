/*
 * For page items it fetches server links off the main thread and opens a picker when any exist;
 * otherwise, and for other items, it resolves a stream and plays it. A failed resolve retries the
 * server lookup before showing an error. After each suspension the request stops if generation
 * changed or the activity is finishing, so a stale request never updates the UI.
 */
package com.priviro.iptv.tv.player

import android.util.Log
import android.view.View
import com.priviro.iptv.tv.data.CatalogItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sayfa öğelerinde önce sunucuları arar ve varsa seçiciyi açar; yoksa akışı çözüp
 * oynatır. Çözüm başarısız olursa sunucuları yeniden arar, o da boşsa hata gösterir.
 */
internal suspend fun PlayerActivity.startCurrentRequest(item: CatalogItem, requestGeneration: Int) {
    if (item.isPage) {
        // A failing lookup counts as no servers, so the item falls through to automatic
        // resolution.
        val servers = runCatching { withContext(Dispatchers.IO) { startServerLinks(item) } }.getOrElse { emptyList() }
        if (requestGeneration != generation || isFinishing) return
        if (servers.isNotEmpty()) {
            Log.d("PlayerActivity", "${servers.size} sunucu bulundu; seçici açılıyor (otomatik çözüm yok)")
            pickableServers = servers
            status.visibility = View.GONE
            openServerPicker(servers)
            return
        }
        Log.d("PlayerActivity", "Sunucu bulunamadı; otomatik çözüme düşülüyor: ${item.name}")
    }

    val resolved = resolveStream(item) { message ->
        if (requestGeneration != generation || isFinishing) return@resolveStream
        // Progress text is written only while the status view is shown, so it does not bring back
        // a hidden status.
        if (status.visibility == View.VISIBLE) status.text = "${item.name}\n$message"
    }

    if (requestGeneration != generation || isFinishing) return
    if (resolved == null) {
        Log.e("PlayerActivity", "Akış açılamadı: ${item.name}")
        val servers = runCatching { withContext(Dispatchers.IO) { startServerLinks(item) } }.getOrElse { emptyList() }
        if (requestGeneration != generation || isFinishing) return
        if (servers.isNotEmpty()) {
            Log.d("PlayerActivity", "${servers.size} sunucu bulundu; seçici açılıyor")
            pickableServers = servers
            openServerPicker(servers)
            return
        }
        showError("Akış açılamadı: ${lastResolveError ?: "video kaynağı bulunamadı"}")
        return
    }
    try {
        // Only the item at index 0 resumes from resumePosition; any other item starts at 0.
        playStream(item, resolved, positionMs = if (currentIndex == 0) resumePosition else 0L)
    } catch (e: Throwable) {
        Log.e("PlayerActivity", "Oynatıcı başlatılamadı: ${item.name}", e)
        showError("Oynatıcı başlatılamadı: ${e.message ?: "bilinmeyen hata"}")
    }
}
