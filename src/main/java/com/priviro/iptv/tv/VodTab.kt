/*
 * Two catalog tabs, MOVIES and SERIES, each carrying its Turkish display label.
 */
package com.priviro.iptv.tv

enum class VodTab(val label: String) { MOVIES("Filmler"), SERIES("Diziler") }
