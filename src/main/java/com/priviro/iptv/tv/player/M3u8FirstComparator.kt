package com.priviro.iptv.tv.player

import kotlin.comparisons.compareValues

/**
 * Ordena URLs para que as terminadas em `.m3u8` (ignorando a query) venham primeiro.
 */
class M3u8FirstComparator : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    // There are only two ranks, so URLs in the same group tie and a stable sort keeps their order.
    return compareValues(
      if (a.substringBefore('?').lowercase().endsWith(".m3u8")) 0 else 1,
      if (b.substringBefore('?').lowercase().endsWith(".m3u8")) 0 else 1,
    )
  }
}
