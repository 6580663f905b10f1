package com.priviro.iptv.tv

/**
 * Each method pairs a display label with a single-glyph icon.
 */
enum class AddMethod(val label: String, val icon: String) {
    GITHUB("GitHub", "◈"), LINK("M3U Link", "▤"), FILE("Dosyadan", "▣")
}
