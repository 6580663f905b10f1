/*
 * Text sizes in sp, so they follow the system font scale.
 */
package com.priviro.iptv.tv.ui

import androidx.compose.ui.unit.sp

object MggType {

    val SectionTitle = 19.sp
    val SectionSubtitle = 12.sp
    val CardTitle = 13.sp
    val CardMeta = 11.sp
}
