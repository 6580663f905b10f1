/*
 * Fixed spacing and widths in dp, plus a unitless poster ratio.
 */
package com.priviro.iptv.tv.ui

import androidx.compose.ui.unit.dp

object MggDimens {
    val ScreenPadding = 32.dp

    val SidebarWidth = 232.dp

    val SidebarGap = 24.dp

    val SectionGap = 18.dp

    val GridGap = 14.dp

    const val PosterAspect = 2f / 3f
}
