package com.priviro.iptv.tv.player

/**
 * Geçerli ya da son kullanılan çalma listesinin adını döndürür;
 * bulunamazsa veya hata olursa null döner.
 */
internal suspend fun PlayerActivity.playlistBadgeName(): String? = runCatching {
    // A non-positive playlistId falls back to the stored setting, and unparsable values become 0.
    val resolvedId = playlistId.takeIf { it > 0L } ?: database.setting("last_playlist_id").toLongOrNull() ?: 0L
    database.playlists().firstOrNull { it.id == resolvedId }?.name
}.getOrNull()
