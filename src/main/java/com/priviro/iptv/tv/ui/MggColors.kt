/*
 * Defines the app's fixed palette as fully opaque ARGB Compose colors, kept in one object so every
 * screen reads the same values, with a three-color list for poster placeholders.
 */
package com.priviro.iptv.tv.ui

import androidx.compose.ui.graphics.Color

object MggColors {
    val Ink = Color(0xFF060A12)
    val Panel = Color(0xFF0D1520)
    val Card = Color(0xFF131E2B)
    val CardRaised = Color(0xFF1C2A3A)
    val Cyan = Color(0xFF22D3EE)
    val TextMain = Color(0xFFF2F8FC)
    val TextMuted = Color(0xFF93A7B8)
    val Orange = Color(0xFFFF8A3D)
    val Hairline = Color(0xFF243443)
    val Danger = Color(0xFFF06F78)
    val FocusTint = Color(0xFF173642)

    val SelectedTint = Color(0xFF17383F)

    val PosterPlaceholder = listOf(
        Color(0xFF193544),
        Color(0xFF111821),
        Color(0xFF2B2740),
    )
}
