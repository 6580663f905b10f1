package com.priviro.iptv.tv

import androidx.compose.ui.focus.FocusRequester

// Kenar çubuğu ve başlık bölgeleri için odak isteyicileri
internal class TvFocusRegions {
    /**
     * One requester per region, so focus can be moved to each.
     */
    val sidebar: FocusRequester = FocusRequester()
    val header: FocusRequester = FocusRequester()
}
