/*
 * Asks to play one item; by default the queue is empty and playback starts at 0 ms.
 */
package com.priviro.iptv.tv.data

data class PlayerRequest(
    val item: CatalogItem,
    val playlistId: Long,
    val queue: List<CatalogItem> = emptyList(),
    val initialPositionMs: Long = 0L,
)
