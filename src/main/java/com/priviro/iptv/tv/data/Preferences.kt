/*
 * Wraps a private SharedPreferences store in two boolean settings, where unset reads fall back to
 * resume on and auto channel off, and writes are applied asynchronously.
 */
package com.priviro.iptv.tv.data

import android.content.Context

class Preferences(context: Context) {
    /**
     * Using the application context keeps a caller's Activity from being held alive.
     */
    private val store = context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    var resumePlayback: Boolean
        get() = store.getBoolean(KEY_RESUME, true)
        set(value) = store.edit().putBoolean(KEY_RESUME, value).apply()

    var autoResumeChannel: Boolean
        get() = store.getBoolean(KEY_AUTO_CHANNEL, false)
        set(value) = store.edit().putBoolean(KEY_AUTO_CHANNEL, value).apply()

    private companion object {
        const val NAME = "mgg_prefs"
        const val KEY_RESUME = "resume_playback"
        const val KEY_AUTO_CHANNEL = "auto_resume_channel"
    }
}
