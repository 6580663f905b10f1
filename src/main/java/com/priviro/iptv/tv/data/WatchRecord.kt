package com.priviro.iptv.tv.data

/**
 * Snapshot de um item assistido: `name`+`url`, `contentType`/`playlistId`,
 * temporada/episódio e a posição assistida.
 *
 * `position`/`duration` em ms; `watchedAt` é o instante do registro.
 */
data class WatchRecord(
  val name: String,
  val url: String,
  val contentType: String,
  val playlistId: Long,
  val positionMs: Long,
  val durationMs: Long,
  val season: Int = 0,
  val episode: Int = 0,
  val watchedAt: Long = System.currentTimeMillis(),
)
