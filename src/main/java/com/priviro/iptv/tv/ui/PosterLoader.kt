/*
 * Turns a poster URL or absolute file path into a Bitmap by checking a 24 MiB in-memory LRU cache,
 * then a disk cache under cacheDir/posters, then downloading over HTTP. Every decode is
 * downsampled by powers of two until neither side exceeds 640 px. A semaphore caps disk and
 * network work at four concurrent loads, and load returns null instead of waiting when no permit
 * is free. Until configure runs, diskFile returns null, so nothing is read from or written to the
 * disk cache.
 */
package com.priviro.iptv.tv.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Semaphore

object PosterLoader {

    private const val MAX_PARALLEL = 4

    private const val TARGET_MAX_PX = 640

    private const val TAG = "PosterLoader"

    /**
     * Capacity counts bytes because sizeOf returns byteCount: at 4 bytes per pixel, a 640x640
     * bitmap takes 1,638,400 bytes, so about fifteen fit.
     */
    private val memoryCache: LruCache<String, Bitmap> =
        object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }

    private val permits = Semaphore(MAX_PARALLEL)

    private val inFlight = HashMap<String, Bitmap?>()

    private var diskDir: File? = null

    /**
     * A failed mkdirs is only logged; diskDir is set anyway, and later writes there fail inside
     * runCatching.
     */
    fun configure(cacheDir: File) {
        val dir = File(cacheDir, "posters")
        if (!dir.isDirectory && !dir.mkdirs()) {
            Log.w(TAG, "Afiş önbellek klasörü oluşturulamadı: ${dir.absolutePath}")
        }
        diskDir = dir
    }

    /**
     * Runs disk and network I/O on the calling thread. It returns null for a blank URL, when no
     * permit is free, or on any failure.
     */
    fun load(url: String): Bitmap? {
        if (url.isBlank()) return null

        memoryCache.get(url)?.let { return it }

        synchronized(inFlight) {
            inFlight[url]?.let { return it }
            inFlight[url] = null
        }

        // tryAcquire does not block. With four loads running, a fifth call gets null at once and
        // has to ask again later.
        if (!permits.tryAcquire()) {
            synchronized(inFlight) { inFlight.remove(url) }
            return null
        }

        // The inner catch turns any error, such as a malformed URL, into null, and the finally
        // still returns the permit in that case.
        val result = try {
            try {
                decodeFromDisk(url) ?: downloadAndCache(url)
            } catch (t: Throwable) {
                Log.w(TAG, "Afiş yüklenemedi: $url", t)
                null
            }
        } finally {
            permits.release()
        }

        synchronized(inFlight) { inFlight[url] = result }
        if (result != null) memoryCache.put(url, result)
        synchronized(inFlight) { inFlight.remove(url) }
        return result
    }

    private fun decodeFromDisk(url: String): Bitmap? {
        val file = diskFile(url) ?: return null
        if (!file.isFile || file.length() == 0L) return null
        return runCatching { decodeSampled(file.path) }.getOrNull()
    }

    private fun downloadAndCache(url: String): Bitmap? {
        // A leading slash is treated as a local file path. It is decoded directly and never copied
        // into the disk cache.
        if (url.startsWith("/")) {
            return runCatching { decodeSampled(url) }.getOrNull()
        }

        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 6000
        connection.readTimeout = 8000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", "MGG-IPTV-TV/1.0")
        try {
            if (connection.responseCode !in 200..299) return null
            val contentType = (connection.contentType ?: "").lowercase()
            if (contentType.isNotBlank() && !contentType.startsWith("image/")) return null

            val bytes = connection.inputStream.use { it.readBytes() }
            if (bytes.isEmpty()) return null
            // Decoding comes before the disk write, so bytes that BitmapFactory cannot decode are
            // never cached.
            val bitmap = decodeSampled(bytes) ?: return null

            diskFile(url)?.let { file ->
                runCatching {
                    file.parentFile?.mkdirs()
                    // Writing to a .tmp file and then renaming it keeps a half-written file off
                    // the final name. If the rename fails, the temp file is copied over the target
                    // and deleted.
                    val tmp = File(file.parentFile, file.name + ".tmp")
                    tmp.writeBytes(bytes)
                    if (!tmp.renameTo(file)) {
                        tmp.copyTo(file, overwrite = true)
                        tmp.delete()
                    }
                }
            }
            return bitmap
        } finally {
            connection.disconnect()
        }
    }

    private fun decodeSampled(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        return decodeWithSample(bounds) { opts -> BitmapFactory.decodeFile(path, opts) }
    }

    private fun decodeSampled(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        return decodeWithSample(bounds) { opts -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) }
    }

    private fun decodeWithSample(
        bounds: BitmapFactory.Options,
        decode: (BitmapFactory.Options) -> Bitmap?,
    ): Bitmap? {
        // When the bounds pass cannot read the image header, BitmapFactory leaves the width or
        // height at -1, so this returns null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Example: a 1920x1080 source tries sample 2 (960x540, still too wide), then sample 4
        // (480x270), and decodes at 480x270.
        var sample = 1
        var w = bounds.outWidth
        var h = bounds.outHeight
        // Halve the resolution until both sides fit within TARGET_MAX_PX.
        while (w > TARGET_MAX_PX || h > TARGET_MAX_PX) {
            sample *= 2
            w = bounds.outWidth / sample
            h = bounds.outHeight / sample
        }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return decode(opts)
    }

    private fun diskFile(url: String): File? {
        val dir = diskDir ?: return null
        // The file name joins the URL's hex hash with the URL's length, so two URLs that share
        // both values map to one file.
        val name = Integer.toHexString(url.hashCode()) + url.length
        return File(dir, "$name.img")
    }
}
