package com.priviro.iptv.tv

/**
 * Each section pairs a display label with a single-glyph icon.
 */
enum class TvSection(val label: String, val icon: String) {
    HOME("Giriş", "⌂"), LIVE("Canlı TV", "◉"), VOD("VOD", "▣"),
    FAVORITES("Favoriler", "★"), PLAYLISTS("Listeler", "＋"), SETTINGS("Ayarlar", "⚙")
}
