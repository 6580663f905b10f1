/*
 * Keeps the app's playlists and their cached catalogs, handing storage to PlaylistDatabase and
 * doing the network and file work itself. Remote lists come in through fetch and CatalogParser;
 * JSON catalogs are expanded by downloading nested JSON sources, then saved with saveCatalog along
 * with an ETag, Last-Modified and a SHA-256 body hash so unchanged lists are skipped. GitHub
 * imports run in two steps: fetchGitHub reads an index file and queues candidates, then
 * addGitHubItems inserts them. Poster images download on a three-thread pool into app storage,
 * named by a hash of their URL.
 */
package com.priviro.iptv.tv.data

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class PlaylistRepository(context: Context) {
    private val appContext = context.applicationContext
    val database = PlaylistDatabase(appContext)
    /**
     * Shared by every downloadPlaylistPosterAsync call, so at most three poster downloads run at
     * once and the callers never wait on them.
     */
    private val posterExecutor = Executors.newFixedThreadPool(3)

    fun addPlaylist(name: String, url: String, format: String) =
        addPlaylist(name, url, format, "manual")

    fun addPlaylist(name: String, url: String, format: String, sourceKind: String) =
        database.addPlaylist(name, url.trim(), format, sourceKind)
    /**
     * The name falls back to the stored one when blank. Changing the URL or format drops the
     * cached catalog, because that catalog belongs to the old source. A name-only edit keeps it.
     */
    fun updatePlaylist(id: Long, name: String, url: String, format: String) {
        val current = playlistById(id) ?: return
        database.updatePlaylist(id, name.trim().ifBlank { current.name }, url.trim(), format)
        if (current.url != url.trim() || current.format != format) database.clearCatalog(id)
    }
    fun playlists() = database.playlists()
    fun githubSources() = database.githubSources()
    fun cached(playlist: Playlist) = database.cachedCatalog(playlist.id, playlist.url, playlist.format)?.items
    fun cachedLiveQueue(playlist: Playlist) = database.cachedLiveItems(playlist.id, playlist.url, playlist.format)
    fun playlistById(id: Long) = playlists().firstOrNull { it.id == id }
    fun favorites() = database.favorites()
    fun favoriteItems() = database.favoriteItems()
    fun history() = database.history()

    /**
     * Rebuilds a resume request for the last played entry, but only for live items whose playlist
     * still exists. With a cached live queue, the saved position is kept only when the same URL is
     * still in it; otherwise playback starts at the queue's first item from 0. With no cached
     * queue, the lone item is used if it is playable.
     */
    fun lastPlayedRequest(): PlayerRequest? {
        val last = database.lastPlayed() ?: return null
        if (last.item.contentType != "live") return null
        val playlist = playlists().firstOrNull { it.id == last.playlistId } ?: return null
        val queue = cachedLiveQueue(playlist).orEmpty()
        if (queue.isEmpty()) return if (last.item.isPlayable) PlayerRequest(last.item, playlist.id, listOf(last.item), last.initialPositionMs) else null
        val matched = queue.firstOrNull { it.url == last.item.url }
        return PlayerRequest(matched ?: queue.first(), playlist.id, queue, if (matched != null) last.initialPositionMs else 0)
    }

    fun setFavorite(item: CatalogItem, playlistId: Long, enabled: Boolean) {
        if (enabled) database.addFavorite(item, playlistId) else database.removeFavorite(item.url)
    }

    /**
     * Accepts "owner" or "owner/repo". For example, "octo/tools" with catalogType "vod" gives
     * owner octo, repo tools, file vod2.json and sourceId "octo:tools:vod". With no repo, a
     * default repository is picked from the owner, and the sourceId leaves the repo out. Each
     * entry is counted as skipped, a duplicate or a queued candidate. Nothing is inserted here;
     * addGitHubItems does that.
     */
    fun fetchGitHub(input: String, catalogType: String): GitHubFetchResult {
        val parts = input.trim().split('/')
        require(parts.size <= 2 && parts.all { it.isNotBlank() }) { "GitHub kullanıcı adı veya kullanıcı/repo girin." }
        val owner = parts[0].trim()
        require(owner.matches(Regex("[A-Za-z0-9-]+"))) { "Geçerli bir GitHub kullanıcı adı girin." }
        val repo = parts.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        if (repo != null) require(repo.matches(Regex("[A-Za-z0-9._-]+"))) { "Geçerli bir GitHub depo adı girin." }
        require(catalogType == "live" || catalogType == "vod") { "GitHub liste türü geçersiz." }
        val effectiveRepo = repo ?: if (owner.equals("exampleuser", true)) "MGGiptv" else "gunestv"
        val fileName = when {
            effectiveRepo.equals("MGGiptv", true) && catalogType == "live" -> "live.json"
            effectiveRepo.equals("MGGiptv", true) -> "vod.json"
            catalogType == "live" -> "live2.json"
            else -> "vod2.json"
        }
        val url = "https://raw.githubusercontent.com/$owner/$effectiveRepo/refs/heads/main/$fileName"
        // The body must be a top-level JSON array, or the call fails with a readable message.
        val body = fetch(url, null, null).body ?: throw IllegalStateException("GitHub boş yanıt verdi.")
        val array = runCatching { JSONArray(body) }.getOrElse { throw IllegalStateException("GitHub JSON biçimi beklenen gibi değil.") }
        val sourceId = if (repo == null) "${owner.lowercase()}:$catalogType" else "${owner.lowercase()}:${repo.lowercase()}:$catalogType"
        val existing = database.playlistMetadataByUrl().toMutableMap()
        // Starts from URLs already stored, so repeats of stored playlists and repeats inside the
        // same file are both caught.
        val seenUrls = existing.keys.toMutableSet()
        val queued = mutableListOf<GitHubPlaylistCandidate>()
        var skipped = 0
        var duplicates = 0
        var updatedMetadata = 0
        var valid = 0
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index)
            if (item == null) { skipped++; continue }
            try {
                val rawName = item.string("name").ifBlank { "İsimsiz" }
                val providerKind = item.string("kaynak").lowercase()
                val rawUrl = item.string("url")
                val poster = item.string("poster")
                val description = item.string("description")
                // Only a "kaynak" value of "json" marks the entry as a JSON catalog; every other
                // kind, xtream included, is stored as m3u.
                val sourceFormat = if (providerKind == "json") "json" else "m3u"
                if (rawUrl.isBlank()) { skipped++; continue }
                val finalName: String
                val finalUrl: String
                if (providerKind == "xtream") {
                    val username = item.string("username"); val password = item.string("password")
                    if (username.isBlank() || password.isBlank()) { skipped++; continue }
                    // A malformed URL throws here, and the catch below counts the entry as
                    // skipped.
                    val source = URL(rawUrl)
                    // Keeps only the scheme and host:port of the given URL and builds a get.php
                    // M3U address with URL-encoded credentials, so any path in the source URL is
                    // dropped.
                    finalUrl = "${source.protocol}://${source.authority}/get.php?username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}&type=m3u&output=ts"
                    finalName = "$rawName (Xtream)"
                } else { finalUrl = rawUrl.trim(); finalName = rawName }
                valid++
                if (finalUrl in seenUrls) {
                    duplicates++
                    val (id, metadata) = existing[finalUrl] ?: continue
                    database.setPlaylistMetadata(id, poster, description, catalogType, sourceFormat)
                    if (poster.isNotBlank()) downloadPlaylistPosterAsync(id, poster)
                    // Source tags are only refreshed on playlists this same source already owns,
                    // so a playlist added by hand or by another source keeps its origin.
                    if (metadata.optString("source_kind") == "github" && metadata.optString("github_source_id") == sourceId) {
                        database.markGitHubPlaylist(id, sourceId, owner, catalogType, poster, description, sourceFormat)
                    }
                    if (poster.isNotBlank() || description.isNotBlank()) updatedMetadata++
                } else {
                    seenUrls += finalUrl
                    queued += GitHubPlaylistCandidate(finalName, finalUrl, poster, description, catalogType, sourceFormat, sourceId, owner)
                }
            } catch (e: Exception) {
                skipped++
            }
        }
        // The added count is written as 0 here; addGitHubItems later fills it in through copy.
        val source = GitHubSource(sourceId, owner, catalogType, effectiveRepo, fileName, url, System.currentTimeMillis(), valid, 0, duplicates)
        database.saveGitHubSource(source)
        return GitHubFetchResult(source, queued, duplicates, updatedMetadata, skipped)
    }

    /**
     * The URL map is read again because playlists may have been added between fetch and import.
     * Each new row is put back into the map, so a URL that shows up twice in the batch is inserted
     * once. A failed insert only bumps the failure count and the loop goes on.
     */
    fun addGitHubItems(fetchResult: GitHubFetchResult): GitHubImportResult {
        var added = 0
        var duplicates = 0
        var failed = 0
        val existing = database.playlistMetadataByUrl().toMutableMap()
        fetchResult.newItems.forEach { item ->
            try {
                val duplicate = existing[item.url]
                if (duplicate != null) {
                    duplicates++
                    val (id, metadata) = duplicate
                    database.setPlaylistMetadata(id, item.poster, item.description, item.catalogType, item.sourceFormat)
                    if (item.poster.isNotBlank()) downloadPlaylistPosterAsync(id, item.poster)
                    if (metadata.optString("source_kind") == "github" && metadata.optString("github_source_id") == item.sourceId) {
                        database.markGitHubPlaylist(id, item.sourceId, item.username, item.catalogType, item.poster, item.description, item.sourceFormat)
                    }
                    return@forEach
                }
                val id = database.addPlaylist(item.name, item.url, item.sourceFormat)
                // An id of 0 or less means the insert failed. The check throws so the item counts
                // as failed and is not tagged.
                check(id > 0) { "'${item.name}' veritabanına eklenemedi." }
                database.markGitHubPlaylist(id, item.sourceId, item.username, item.catalogType, item.poster, item.description, item.sourceFormat)
                if (item.poster.isNotBlank()) downloadPlaylistPosterAsync(id, item.poster)
                existing[item.url] = id to database.playlistMetadata(id)
                added++
            } catch (e: Exception) {
                failed++
            }
        }
        val completedSource = fetchResult.source.copy(lastAddedCount = added, lastDuplicateCount = fetchResult.duplicateCount + duplicates)
        database.saveGitHubSource(completedSource)
        // Failures are folded into the skipped total that fetchGitHub began.
        return GitHubImportResult(completedSource, added, fetchResult.duplicateCount + duplicates, fetchResult.skippedCount + failed)
    }

    /**
     * Missing keys and JSON null both become "", and other values are stringified and trimmed, so
     * callers only need to test for blank.
     */
    private fun JSONObject.string(name: String): String = opt(name)?.takeIf { it != JSONObject.NULL }?.toString()?.trim().orEmpty()

    /**
     * Only http or https URLs are tried. The cached file is named by the URL's hash, so playlists
     * sharing a poster URL share one file and it downloads once.
     */
    private fun downloadPlaylistPosterAsync(playlistId: Long, posterUrl: String) {
        if (!posterUrl.startsWith("http://", true) && !posterUrl.startsWith("https://", true)) return
        posterExecutor.execute {
            try {
                val target = File(appContext.filesDir, "playlist_posters/${sha256(posterUrl)}.img")
                // An existing non-empty file is reused without a network call; the local path is
                // still recorded below.
                if (!target.isFile || target.length() == 0L) {
                    target.parentFile?.mkdirs()
                    val connection = URL(posterUrl).openConnection() as HttpURLConnection
                    try {
                        connection.connectTimeout = 10_000
                        connection.readTimeout = 12_000
                        connection.instanceFollowRedirects = true
                        connection.setRequestProperty("User-Agent", "MGG-IPTV-TV/1.0 Android")
                        val code = connection.responseCode
                        if (code !in 200..299) throw IllegalStateException("Poster HTTP ${connection.responseCode}")
                        val contentType = (connection.contentType ?: "").lowercase()
                        val response = connection.inputStream.use { input ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            var total = 0
                            // Reads at most one byte past the 8 MiB cap. For example, after
                            // 8,388,608 bytes the loop asks for one more, and if it arrives the
                            // total becomes 8,388,609 and the size check below rejects the file.
                            while (total <= 8 * 1024 * 1024) {
                                val read = input.read(buffer, 0, minOf(buffer.size, 8 * 1024 * 1024 + 1 - total))
                                if (read <= 0) break
                                output.write(buffer, 0, read); total += read
                            }
                            output.toByteArray()
                        }
                        if (response.isEmpty() || response.size > 8 * 1024 * 1024) throw IllegalStateException("Poster dosyası boş veya çok büyük.")
                        // A body is accepted if either the Content-Type says image or the leading
                        // bytes match one of the signatures in looksLikeImage.
                        if (!contentType.startsWith("image/") && !response.looksLikeImage()) {
                            throw IllegalStateException("URL bir görsel döndürmedi.")
                        }
                        // Writes to a temp file first so the target path never holds a
                        // half-written image. If rename fails, it copies over the target and
                        // removes the temp file.
                        val temp = File(target.parentFile, "${target.name}.tmp")
                        temp.writeBytes(response)
                        if (!temp.renameTo(target)) { temp.copyTo(target, true); temp.delete() }
                    } finally {
                        connection.disconnect()
                    }
                }
                if (target.isFile && target.length() > 0) database.setPlaylistPosterLocalPath(playlistId, target.absolutePath)
            } catch (e: Exception) {
                // İndirme hataları sessizce yok sayılır.
            }
        }
    }

    /**
     * Compares the first bytes with fixed signatures, including a RIFF container whose bytes 8 to
     * 11 read WEBP. The size guards keep the checks inside the array.
     */
    private fun ByteArray.looksLikeImage(): Boolean =
        size > 3 && this[0] == 0xFF.toByte() && this[1] == 0xD8.toByte() && this[2] == 0xFF.toByte() ||
            size > 8 && copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) ||
            size > 12 && String(this, 0, 4, Charsets.US_ASCII) == "RIFF" && String(this, 8, 4, Charsets.US_ASCII) == "WEBP"

    /**
     * Synchronized so refreshes on this instance run one at a time.
     */
    @Synchronized
    fun refresh(playlist: Playlist): RefreshOutcome {
        // Sends the stored ETag and Last-Modified, so a server can answer 304. A 304 counts only
        // when metadata exists; without it the null body leads to the exception below.
        val meta = database.catalogMeta(playlist.id, playlist.url, playlist.format)
        val response = fetch(playlist.url, meta?.etag, meta?.lastModified)
        if (response.notModified && meta != null) return RefreshOutcome(null, false, true, 0, 0, 0, playlist.itemCount)
        val body = response.body ?: throw IllegalStateException("Liste sunucusu boş yanıt verdi")
        val bodyHash = sha256(body)
        // The hash catches servers that ignore conditional requests: the same bytes give the same
        // hash and skip parsing and saving.
        if (meta?.bodyHash == bodyHash) return RefreshOutcome(null, false, false, 0, 0, 0, playlist.itemCount)
        val parsed = runCatching { CatalogParser.parse(body, playlist.format) }
            .getOrElse { throw IllegalStateException("Liste ayrıştırılamadı: ${it.message ?: "geçersiz biçim"}", it) }
            .let { if (Playlist.formatIsJson(playlist.format)) expandJsonSources(it) else it }
        // Throws before saveCatalog, so an empty or unreadable download never replaces the saved
        // catalog.
        if (parsed.isEmpty()) throw IllegalStateException("Liste boş veya geçersiz; kayıtlı içerik korunuyor")
        val outcome = database.saveCatalog(playlist.id, playlist.url, playlist.format, parsed, response.etag, response.lastModified, bodyHash)
        Log.d("PlaylistRepository", "Katalog farkı ${playlist.name}: +${outcome.added} ~${outcome.updated} -${outcome.deleted} sıra=${outcome.orderChanged} toplam=${outcome.itemCount}")
        // Items are returned only when the save reports a change; otherwise the caller gets null
        // and keeps what it has.
        return RefreshOutcome(parsed.takeIf { outcome.changed }, outcome.changed, false, outcome.added, outcome.updated, outcome.deleted, outcome.itemCount)
    }

    fun importText(name: String, source: String, format: String): Long {
        // The millisecond timestamp gives pasted text a unique URL in place of a real source.
        val synthetic = "local://${System.currentTimeMillis()}"
        val resolved = detectFormat(source, format)
        // Parsed before the row is added, so text that cannot be read leaves no empty playlist.
        val items = parseContent(source, resolved)
        val id = database.addPlaylist(name, synthetic, resolved, "manual")
        database.saveCatalog(id, synthetic, resolved, items, null, null, sha256(source))
        return id
    }

    /**
     * Same flow as importText, except that the content URI becomes the playlist URL and the source
     * kind is "file", so reloadFile can read it again later.
     */
    fun importFile(name: String, source: String, format: String, localUri: String): Long {
        val resolved = detectFormat(source, format)
        val items = parseContent(source, resolved)
        val id = database.addPlaylist(name, localUri, resolved, "file")
        database.saveCatalog(id, localUri, resolved, items, null, null, sha256(source))
        return id
    }

    /**
     * Only the catalog is saved again, with no conditional headers. The detected format goes to
     * saveCatalog, but the playlist row's format is left as it is.
     */
    fun reloadFile(playlist: Playlist, source: String): Int {
        val resolved = detectFormat(source, playlist.format)
        val outcome = database.saveCatalog(playlist.id, playlist.url, resolved, parseContent(source, resolved), null, null, sha256(source))
        return outcome.itemCount
    }

    /**
     * The content wins over the requested format. "[..." or "{..." is json whatever was asked, and
     * a json request whose text does not start with a bracket falls back to m3u. For example,
     * "#EXTM3U" with requested "json" gives "m3u".
     */
    fun detectFormat(source: String, requested: String): String {
        val trimmed = source.trimStart()
        return when {
            trimmed.startsWith("{") || trimmed.startsWith("[") -> "json"
            requested == "json" -> "m3u"
            else -> requested
        }
    }

    /**
     * Same parse, expand and empty check as refresh, for text that is already in memory.
     */
    private fun parseContent(source: String, format: String): List<CatalogItem> {
        val parsed = runCatching { CatalogParser.parse(source, format) }
            .getOrElse { throw IllegalStateException("Liste ayrıştırılamadı: ${it.message ?: "geçersiz biçim"}", it) }
            .let { if (Playlist.formatIsJson(format)) expandJsonSources(it) else it }
        if (parsed.isEmpty()) throw IllegalStateException("Liste boş veya geçersiz")
        return parsed
    }

    /**
     * Throws when the resolver gives no stream, so callers never get a null string.
     */
    fun readLocalText(localUri: String): String {
        return appContext.contentResolver.openInputStream(Uri.parse(localUri))?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            ?: throw IllegalStateException("Dosya açılamadı")
    }

    /**
     * Gives "" when the query fails, returns no cursor, lacks a display-name column or has no
     * rows.
     */
    fun fileNameFor(localUri: String): String = runCatching {
        appContext.contentResolver.query(Uri.parse(localUri), null, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
        }
    }.getOrNull().orEmpty()

    /**
     * An entry is a nested source when its URL, without the query, ends in ".json" and it has no
     * episodes. Such an entry is replaced by the items it points to; every other entry passes
     * through in order.
     */
    private fun expandJsonSources(items: List<CatalogItem>): MutableList<CatalogItem> {
        val output = mutableListOf<CatalogItem>()
        val visited = HashSet<String>()

        // JSON kaynaklarını en fazla üç seviye derinliğe kadar açar; her URL yalnızca bir kez indirilir.
        fun expand(source: List<CatalogItem>, depth: Int) {
            source.forEach { entry ->
                if (entry.url.substringBefore('?').lowercase().endsWith(".json") && entry.episodes.isEmpty()) {
                    // Depths 0, 1 and 2 are expanded. A nested source at depth 3, one already
                    // visited or one whose download or parse fails is dropped without output. The
                    // visited set also stops cycles between sources.
                    if (depth < 3 && visited.add(entry.url)) runCatching {
                        val childJson = fetch(entry.url, null, null).body
                        if (childJson != null) expand(CatalogParser.parseJson(childJson).map { child ->
                            if (child.group == "GENEL" || child.group.isBlank()) child.copy(group = entry.group) else child
                        }, depth + 1)
                    }
                } else {
                    output += entry
                }
            }
        }

        // Starts at depth 0, so a list with no nested sources comes back with the same entries in
        // the same order.
        expand(items, 0)
        return output
    }

    /**
     * A 304 returns a null body with notModified set. Any other status outside 2xx throws with the
     * host in the message. A 2xx body is read whole as UTF-8. disconnect runs in finally on every
     * path.
     */
    private fun fetch(url: String, etag: String?, lastModified: String?): HttpResult {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 25_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "MGG-IPTV-TV/1.0 Android")
            setRequestProperty("Accept", "application/json,application/x-mpegURL,audio/mpegurl,*/*")
            if (!etag.isNullOrBlank()) setRequestProperty("If-None-Match", etag)
            if (!lastModified.isNullOrBlank()) setRequestProperty("If-Modified-Since", lastModified)
        }
        try {
            if (connection.responseCode == 304) return HttpResult(null, connection.getHeaderField("ETag"), connection.getHeaderField("Last-Modified"), true)
            if (connection.responseCode !in 200..299) throw IllegalStateException("HTTP ${connection.responseCode} · ${URL(url).host}")
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return HttpResult(body, connection.getHeaderField("ETag"), connection.getHeaderField("Last-Modified"), false)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Produces 64 lowercase hex characters. It is used both for catalog body hashes and for poster
     * file names.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private data class HttpResult(val body: String?, val etag: String?, val lastModified: String?, val notModified: Boolean)
}
