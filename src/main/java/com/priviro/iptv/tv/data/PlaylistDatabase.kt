/*
 * Stores IPTV playlists, their parsed catalogs, favorites, watch history and key-value settings in
 * one SQLite database, and converts catalog items to and from JSON for storage. Per-playlist
 * extras such as source kind, poster and description are not table columns; they live as one JSON
 * object in the settings table under the playlist_source_metadata key, keyed by the playlist id as
 * a string. Catalogs are saved through saveCatalog, which diffs incoming items against stored
 * per-item rows and writes only what changed. catalog_cache holds the source URL, format and HTTP
 * validators for the cached catalog. Readers check it through catalogMeta before trusting the
 * per-item rows. Older compressed blob payloads are migrated to per-item rows the first time they
 * are read.
 */
package com.priviro.iptv.tv.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.Deflater
import java.util.zip.Inflater
import org.json.JSONArray
import org.json.JSONObject

/**
 * SQLiteOpenHelper for schema version 3; every read opens readableDatabase and every write opens
 * writableDatabase, so several methods can join one transaction started by a caller on the same
 * connection.
 */
class PlaylistDatabase(context: Context) : SQLiteOpenHelper(context, "mgg_iptv_tv.db", null, 3) {
    /**
     * Builds the full version-3 schema. The favorites table is created with its base columns and
     * then widened by addFavoriteMetadataColumns, so fresh installs and upgraded ones end with the
     * same favorites columns.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE playlists(
            id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, url TEXT NOT NULL,
            format TEXT NOT NULL, item_count INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL)""")
        db.execSQL("""
            CREATE TABLE favorites(
            url TEXT PRIMARY KEY, name TEXT NOT NULL, group_name TEXT NOT NULL DEFAULT '',
            playlist_id INTEGER NOT NULL DEFAULT 0, added_at INTEGER NOT NULL)""")
        db.execSQL("""
            CREATE TABLE watch_history(
            url TEXT PRIMARY KEY, name TEXT NOT NULL, content_type TEXT NOT NULL,
            playlist_id INTEGER NOT NULL DEFAULT 0, position_ms INTEGER NOT NULL DEFAULT 0,
            duration_ms INTEGER NOT NULL DEFAULT 0, season INTEGER NOT NULL DEFAULT 0,
            episode INTEGER NOT NULL DEFAULT 0, watched_at INTEGER NOT NULL)""")
        db.execSQL("""
            CREATE TABLE catalog_cache(
            playlist_id INTEGER PRIMARY KEY, source_url TEXT NOT NULL, format TEXT NOT NULL,
            etag TEXT, last_modified TEXT, body_hash TEXT, payload BLOB NOT NULL,
            updated_at INTEGER NOT NULL)""")
        db.execSQL("""
            CREATE TABLE catalog_items(
            playlist_id INTEGER NOT NULL, item_key TEXT NOT NULL, position INTEGER NOT NULL,
            content_hash TEXT NOT NULL, item_type TEXT NOT NULL, is_page INTEGER NOT NULL,
            has_episodes INTEGER NOT NULL, has_live_episodes INTEGER NOT NULL DEFAULT 0,
            group_name TEXT NOT NULL, name TEXT NOT NULL,
            payload TEXT NOT NULL, PRIMARY KEY(playlist_id, item_key))""")
        // Serves the ORDER BY position scans in readCatalogItems and the playlist_id lookups in
        // saveCatalog.
        db.execSQL("CREATE INDEX idx_catalog_order ON catalog_items(playlist_id, position)")
        // Covers the column filters of the live-only query in readCatalogItems.
        db.execSQL("CREATE INDEX idx_catalog_live ON catalog_items(playlist_id, item_type, is_page, has_episodes)")
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        db.execSQL("CREATE INDEX idx_history_watched ON watch_history(watched_at DESC)")
        // Must run after the favorites table exists, since it only issues ALTER TABLE statements
        // against it.
        addFavoriteMetadataColumns(db)
    }

    /**
     * Applies each step whose version the stored database has not reached, so a version-1 database
     * gets both steps in order.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) addFavoriteMetadataColumns(db)
        // IF NOT EXISTS lets this step run without error even if catalog_items or its indexes are
        // already present.
        if (oldVersion < 3) {
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS catalog_items(
                playlist_id INTEGER NOT NULL, item_key TEXT NOT NULL, position INTEGER NOT NULL,
                content_hash TEXT NOT NULL, item_type TEXT NOT NULL, is_page INTEGER NOT NULL,
                has_episodes INTEGER NOT NULL, has_live_episodes INTEGER NOT NULL DEFAULT 0,
                group_name TEXT NOT NULL, name TEXT NOT NULL,
                payload TEXT NOT NULL, PRIMARY KEY(playlist_id, item_key))""")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_catalog_order ON catalog_items(playlist_id, position)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_catalog_live ON catalog_items(playlist_id, item_type, is_page, has_episodes)")
        }
    }

    /**
     * Adds the display and episode columns to favorites. Each ALTER fails if the column already
     * exists, so this runs only on create and on the upgrade from version 1.
     */
    private fun addFavoriteMetadataColumns(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE favorites ADD COLUMN logo TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE favorites ADD COLUMN content_type TEXT NOT NULL DEFAULT 'live'")
        db.execSQL("ALTER TABLE favorites ADD COLUMN is_page INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE favorites ADD COLUMN show_name TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE favorites ADD COLUMN season INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE favorites ADD COLUMN episode INTEGER NOT NULL DEFAULT 0")
    }

    /**
     * Returns playlists newest-updated first, merging in each one's JSON metadata entry; a
     * playlist without an entry gets an empty object and so default values.
     */
    fun playlists(): List<Playlist> {
        val metadata = readJsonSetting("playlist_source_metadata")
        return readableDatabase.rawQuery("SELECT id,name,url,format,item_count,updated_at FROM playlists ORDER BY updated_at DESC", null).use { cursor ->
            val result = mutableListOf<Playlist>()
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val sourceMeta = metadata.optJSONObject(id.toString()) ?: JSONObject()
                // A stored source_format overrides the column's format only when it is exactly
                // "m3u" or "json"; anything else falls back to the format column.
                val sourceFormat = sourceMeta.optString("source_format").takeIf { it in setOf("m3u", "json") }
                val declaredFormat = sourceFormat ?: cursor.getString(3)
                // The poster is the local file path when it is set and still names an existing
                // file; otherwise it is the remote poster value, which is empty when absent. A
                // blank github_source_id becomes null and a missing source_kind reads as "manual".
                result += cursor.getString(1).let { Playlist(id, it, cursor.getString(2), declaredFormat, cursor.getInt(4), cursor.getLong(5),
                    sourceMeta.optString("source_kind", "manual"),
                    sourceMeta.optString("github_source_id").takeIf { sourceId -> sourceId.isNotBlank() },
                    sourceMeta.optString("poster_local_path").takeIf { path -> path.isNotBlank() && File(path).isFile } ?: sourceMeta.optString("poster"),
                    sourceMeta.optString("description")) }
            }
            result
        }
    }

    /**
     * Shorthand for a manually added playlist.
     */
    fun addPlaylist(name: String, url: String, format: String): Long = addPlaylist(name, url, format, "manual")

    /**
     * Inserts the playlist row and returns its id, or a value of 0 or below if the insert did not
     * succeed.
     */
    fun addPlaylist(name: String, url: String, format: String, sourceKind: String): Long {
        val values = ContentValues().apply {
            // A blank name falls back to the URL's last path segment, for example "list.m3u" for a
            // URL ending in /list.m3u. If the URL ends with a slash that segment is blank too, and
            // the fixed default name is used.
            put("name", name.ifBlank { url.substringAfterLast('/').ifBlank { "MGG Liste" } })
            put("url", url)
            put("format", format)
            put("updated_at", System.currentTimeMillis())
        }
        val id = writableDatabase.insert("playlists", null, values)
        // Manual playlists write no metadata entry, because playlists() already reports a missing
        // source_kind as "manual".
        if (id > 0 && sourceKind != "manual") {
            val metadata = readJsonSetting("playlist_source_metadata")
            metadata.put(id.toString(), (metadata.optJSONObject(id.toString()) ?: JSONObject()).put("source_kind", sourceKind))
            setSetting("playlist_source_metadata", metadata.toString())
        }
        return id
    }

    /**
     * Changing url or format here leaves cached catalog rows in place, but catalogMeta compares
     * both against catalog_cache, so later cache reads for the new values return null until
     * saveCatalog runs again.
     */
    fun updatePlaylist(id: Long, name: String, url: String, format: String) {
        val values = ContentValues().apply {
            put("name", name); put("url", url); put("format", format)
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.update("playlists", values, "id=?", arrayOf(id.toString()))
    }

    /**
     * Removes the cached catalog and its rows and resets item_count to 0 in one transaction, so
     * readers never see rows without a cache entry or a stale count.
     */
    fun clearCatalog(id: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("catalog_cache", "playlist_id=?", arrayOf(id.toString()))
            db.delete("catalog_items", "playlist_id=?", arrayOf(id.toString()))
            val values = ContentValues().apply {
                put("item_count", 0); put("updated_at", System.currentTimeMillis())
            }
            db.update("playlists", values, "id=?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Deletes the playlist, its catalog data and the favorites tied to its id atomically;
     * watch_history rows are not touched.
     */
    fun deletePlaylist(id: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("catalog_cache", "playlist_id=?", arrayOf(id.toString()))
            db.delete("catalog_items", "playlist_id=?", arrayOf(id.toString()))
            db.delete("playlists", "id=?", arrayOf(id.toString()))
            db.delete("favorites", "playlist_id=?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The metadata entry is removed after the transaction commits, in a separate settings
        // write.
        val metadata = readJsonSetting("playlist_source_metadata").apply { remove(id.toString()) }
        setSetting("playlist_source_metadata", metadata.toString())
    }

    /**
     * Returns a playlist's metadata entry, or an empty object when none exists or the settings
     * JSON cannot be parsed.
     */
    fun playlistMetadata(id: Long): JSONObject = readJsonSetting("playlist_source_metadata").optJSONObject(id.toString()) ?: JSONObject()

    /**
     * Records the path of a locally stored poster file; playlists() uses it only while the file
     * exists.
     */
    fun setPlaylistPosterLocalPath(id: Long, path: String) {
        val metadata = readJsonSetting("playlist_source_metadata")
        val item = metadata.optJSONObject(id.toString()) ?: JSONObject()
        item.put("poster_local_path", path)
        metadata.put(id.toString(), item)
        setSetting("playlist_source_metadata", metadata.toString())
    }

    /**
     * Merges new values into the playlist's metadata entry. Blank poster or description values
     * leave the stored ones unchanged, catalogType is kept only for "live" or "vod", and
     * sourceFormat only for "m3u" or "json".
     */
    fun setPlaylistMetadata(id: Long, poster: String, description: String, catalogType: String, sourceFormat: String) {
        val metadata = readJsonSetting("playlist_source_metadata")
        val item = metadata.optJSONObject(id.toString()) ?: JSONObject()
        val oldPoster = item.optString("poster")
        // A new poster URL invalidates the locally cached poster file.
        if (poster.isNotBlank() && oldPoster != poster) item.remove("poster_local_path")
        if (poster.isNotBlank()) item.put("poster", poster)
        if (description.isNotBlank()) item.put("description", description)
        if (catalogType in setOf("live", "vod")) item.put("catalog_type", catalogType)
        if (sourceFormat in setOf("m3u", "json")) item.put("source_format", sourceFormat)
        metadata.put(id.toString(), item)
        setSetting("playlist_source_metadata", metadata.toString())
    }

    /**
     * Marks a playlist as coming from a GitHub source. Unlike setPlaylistMetadata, catalog_type
     * and source_format are written whatever their value, while a blank poster or description
     * still keeps the old one.
     */
    fun markGitHubPlaylist(id: Long, sourceId: String, username: String, catalogType: String, poster: String, description: String, sourceFormat: String) {
        val metadata = readJsonSetting("playlist_source_metadata")
        val item = metadata.optJSONObject(id.toString()) ?: JSONObject()
        item.put("source_kind", "github")
        item.put("github_source_id", sourceId)
        item.put("github_username", username)
        if (poster.isNotBlank()) item.put("poster", poster)
        if (description.isNotBlank()) item.put("description", description)
        item.put("catalog_type", catalogType)
        item.put("source_format", sourceFormat)
        metadata.put(id.toString(), item)
        setSetting("playlist_source_metadata", metadata.toString())
    }

    /**
     * Reads GitHub source records from the github_sources setting, a JSON object keyed by source
     * id, and returns them most recently fetched first.
     */
    fun githubSources(): List<GitHubSource> {
        val metadata = readJsonSetting("github_sources")
        val result = mutableListOf<GitHubSource>()
        val keys = metadata.keys()
        while (keys.hasNext()) {
            // Entries whose value is not a JSON object are skipped.
            val item = metadata.optJSONObject(keys.next()) ?: continue
            result += GitHubSource(item.optString("id"), item.optString("username"),
                item.optString("catalog_type", "live"), item.optString("repository"),
                item.optString("file_name"), item.optString("raw_url"), item.optLong("last_fetched_at"),
                item.optInt("last_item_count"), item.optInt("last_added_count"),
                item.optInt("last_duplicate_count"))
        }
        return result.sortedByDescending { it.lastFetchedAt }
    }

    /**
     * Stores or replaces the source under its id, so saving the same id twice keeps one entry.
     */
    fun saveGitHubSource(source: GitHubSource) {
        val metadata = readJsonSetting("github_sources")
        metadata.put(source.id, JSONObject().apply {
            put("id", source.id); put("username", source.username); put("catalog_type", source.catalogType)
            put("repository", source.repository); put("file_name", source.fileName); put("raw_url", source.rawUrl)
            put("last_fetched_at", source.lastFetchedAt); put("last_item_count", source.lastItemCount)
            put("last_added_count", source.lastAddedCount); put("last_duplicate_count", source.lastDuplicateCount)
        })
        setSetting("github_sources", metadata.toString())
    }

    /**
     * Maps each trimmed playlist URL to its id and metadata. If two playlists share a URL,
     * associate keeps the later one in playlists() order, which is the one updated longest ago.
     */
    fun playlistMetadataByUrl(): Map<String, Pair<Long, JSONObject>> = playlists()
        .associate { it.url.trim() to (it.id to playlistMetadata(it.id)) }

    /**
     * A missing key reads as "{}", and malformed JSON also gives an empty object, so callers that
     * write back replace the bad value.
     */
    private fun readJsonSetting(key: String): JSONObject = runCatching { JSONObject(setting(key, "{}")) }.getOrDefault(JSONObject())

    /**
     * Sets the item count and always refreshes updated_at, which moves the playlist to the top of
     * playlists().
     */
    fun updatePlaylistCount(id: Long, count: Int) {
        val values = ContentValues().apply {
            put("item_count", count); put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.update("playlists", values, "id=?", arrayOf(id.toString()))
    }

    /**
     * legacyLength is the byte length of the old compressed payload blob; it is 0 once saveCatalog
     * has rewritten the cache row.
     */
    data class CatalogMeta(val etag: String?, val lastModified: String?, val bodyHash: String?, val legacyLength: Int)

    /**
     * Returns null when there is no cache row, or when the row was stored for a different source
     * URL or format. A playlist whose URL or format was edited is therefore treated as uncached.
     */
    fun catalogMeta(id: Long, url: String, format: String): CatalogMeta? =
        readableDatabase.rawQuery(
            "SELECT source_url,format,etag,last_modified,body_hash,length(payload) FROM catalog_cache WHERE playlist_id=?",
            arrayOf(id.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst() || cursor.getString(0) != url || cursor.getString(1) != format) return null
            CatalogMeta(cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5))
        }

    /**
     * Returns all stored catalog items in position order, or null when catalogMeta rejects the
     * cache.
     */
    fun cachedCatalog(id: Long, url: String, format: String): CachedCatalog? {
        val meta = catalogMeta(id, url, format) ?: return null
        // channelList is true for formats that formatIsJson rejects, that is M3U channel lists. It
        // is passed down to normalization.
        val channelList = !Playlist.formatIsJson(format)
        var items = readCatalogItems(id, liveOnly = false, channelList = channelList)
        // Older versions stored the whole catalog as a compressed blob; migrate it to per-item rows.
        if (items.isEmpty() && meta.legacyLength > 0) {
            // A legacy blob that cannot be read or decoded makes the whole cache read return null,
            // so the caller treats the catalog as uncached.
            val legacy = readLegacyItems(id) ?: return null
            if (legacy.isNotEmpty()) {
                items = legacy.map { it.reclassify(channelList) }
                // The migration saves the decoded items as they were read. Its saveCatalog call
                // writes an empty payload, so legacyLength becomes 0 and the migration does not
                // repeat. A failed save is only logged, and the items are still returned.
                runCatching { saveCatalog(id, url, format, legacy, meta.etag, meta.lastModified, meta.bodyHash) }
                    .onFailure { Log.e("PlaylistDatabase", "Eski önbellek taşınamadı: $id", it) }
            }
        }
        return CachedCatalog(items, meta.etag, meta.lastModified, meta.bodyHash)
    }

    private fun CatalogItem.reclassify(channelList: Boolean): CatalogItem = ContentClassifier.normalize(this, channelList)

    /**
     * Returns playable live entries, flattening containers into their episodes and keeping one
     * entry per URL, or null when the cache is rejected.
     */
    fun cachedLiveItems(id: Long, url: String, format: String): List<CatalogItem>? {
        val meta = catalogMeta(id, url, format) ?: return null
        // With no item rows but a legacy blob, cachedCatalog is called only for its migration side
        // effect; its result is discarded and the rows are read below.
        if (itemRowCount(id) == 0 && meta.legacyLength > 0) cachedCatalog(id, url, format)
        val channelList = !Playlist.formatIsJson(format)
        // Containers are expanded into their episodes, and only entries whose contentType is
        // "live" and that are playable survive. For example, a container with 3 episodes of which
        // 2 are live yields those 2.
        val items = readCatalogItems(id, liveOnly = true, channelList = channelList)
            .flatMap { if (it.episodes.isNotEmpty()) it.episodes else listOf(it) }
            .filter { it.contentType == "live" && it.isPlayable }
        // distinctBy keeps the first entry for each URL in position order.
        return items.distinctBy { it.url }
    }

    /**
     * Counts stored item rows for a playlist; a cursor without a first row yields 0.
     */
    private fun itemRowCount(id: Long): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM catalog_items WHERE playlist_id=?", arrayOf(id.toString())).use {
        if (it.moveToFirst()) it.getInt(0) else 0
    }

    /**
     * Returns null when there is no cache row, the payload is null or empty, or inflating or
     * decoding fails.
     */
    private fun readLegacyItems(id: Long): List<CatalogItem>? = readableDatabase.rawQuery(
        "SELECT payload FROM catalog_cache WHERE playlist_id=?", arrayOf(id.toString())).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val payload = cursor.getBlob(0) ?: return null
            if (payload.isEmpty()) return null
            runCatching { decodeItems(inflate(payload)) }.getOrNull()
        }

    /**
     * Reads item payloads in position order and rebuilds each item through itemFromJson with the
     * given channelList flag.
     */
    private fun readCatalogItems(id: Long, liveOnly: Boolean, channelList: Boolean = false): List<CatalogItem> {
        // The live filter takes rows of type live that have no episodes, plus any container
        // flagged has_live_episodes. When channelList is true, rows typed 'unknown' are also
        // accepted.
        val sql = if (liveOnly) "SELECT payload FROM catalog_items WHERE playlist_id=? AND ((item_type ${if (channelList) "IN ('live','unknown')" else "= 'live'"} AND has_episodes=0) OR has_live_episodes=1) ORDER BY position"
            else "SELECT payload FROM catalog_items WHERE playlist_id=? ORDER BY position"
        val result = ArrayList<CatalogItem>()
        // Rows whose payload is null or fails to parse are skipped silently, so the result can be
        // shorter than the row count.
        readableDatabase.rawQuery(sql, arrayOf(id.toString())).use { cursor ->
            while (cursor.moveToNext()) cursor.getString(0)?.let { raw -> runCatching { itemFromJson(JSONObject(raw), channelList) }.getOrNull()?.let(result::add) }
        }
        return result
    }

    /**
     * Replaces a playlist's stored catalog with the given items and returns the counts of added,
     * updated and deleted rows, whether any row moved, and the item count.
     */
    fun saveCatalog(id: Long, url: String, format: String, items: List<CatalogItem>, etag: String?, lastModified: String?, hash: String?): CatalogWrite {
        val rows = buildCatalogRows(items)
        val existing = HashMap<String, Pair<String, Int>>()
        readableDatabase.rawQuery("SELECT item_key,content_hash,position FROM catalog_items WHERE playlist_id=?", arrayOf(id.toString())).use {
            while (it.moveToNext()) existing[it.getString(0)] = it.getString(1) to it.getInt(2)
        }
        // Diff against stored rows: only new, changed or moved items are written; leftovers are deleted.
        var added = 0; var updated = 0; var moved = false
        val changed = ArrayList<CatalogRow>(); val positions = ArrayList<Pair<String, Int>>()
        // Each stored key that matches an incoming row is removed from existing, so whatever is
        // left afterwards must be deleted. A row with a changed hash is rewritten whole, including
        // its new position, so it is not also queued as a move.
        rows.forEach { row ->
            val old = existing.remove(row.key)
            when {
                old == null -> { added++; changed += row }
                old.first != row.hash -> { updated++; changed += row }
                old.second != row.position -> { moved = true; positions += row.key to row.position }
            }
        }
        // Example: stored keys A, B, C and incoming A (same hash), B (new hash), D give added 1,
        // updated 1 and deleted 1 (C).
        val deleted = existing.size
        // Containers count as their episodes, and other items count as 1. For example, two plain
        // items and one container with 10 episodes give 12.
        val itemCount = items.sumOf { if (it.episodes.isEmpty()) 1 else it.episodes.size }
        val db = writableDatabase
        db.beginTransaction()
        try {
            // When nothing changed, the item table is left alone, but the cache row and item_count
            // below are still written.
            if (changed.isNotEmpty() || deleted > 0 || positions.isNotEmpty()) {
                // Deletes in batches of 400 keys, so each statement binds at most 401 parameters
                // with the playlist id, under SQLite's limit on host parameters.
                existing.keys.chunked(400).forEach { keys ->
                    val placeholders = keys.joinToString(",") { "?" }
                    db.delete("catalog_items", "playlist_id=? AND item_key IN ($placeholders)", arrayOf(id.toString()) + keys)
                }
                if (changed.isNotEmpty()) {
                    // INSERT OR REPLACE overwrites the existing row for the same (playlist_id,
                    // item_key) primary key when an item's content changed.
                    val insert = db.compileStatement("INSERT OR REPLACE INTO catalog_items(playlist_id,item_key,position,content_hash,item_type,is_page,has_episodes,has_live_episodes,group_name,name,payload) VALUES(?,?,?,?,?,?,?,?,?,?,?)")
                    changed.forEach { row ->
                        val item = row.item
                        insert.clearBindings(); insert.bindLong(1, id); insert.bindString(2, row.key); insert.bindLong(3, row.position.toLong()); insert.bindString(4, row.hash)
                        insert.bindString(5, item.contentType); insert.bindLong(6, if (item.isPage) 1L else 0L); insert.bindLong(7, if (item.episodes.isEmpty()) 0L else 1L)
                        insert.bindLong(8, if (row.hasLiveEpisodes) 1L else 0L); insert.bindString(9, item.group); insert.bindString(10, item.name)
                        insert.bindString(11, row.payload); insert.executeInsert()
                    }
                    insert.close()
                }
                // Rows with unchanged content but a new order only get their position updated, not
                // their payload.
                if (positions.isNotEmpty()) {
                    val statement = db.compileStatement("UPDATE catalog_items SET position=? WHERE playlist_id=? AND item_key=?")
                    positions.forEach { (key, position) -> statement.clearBindings(); statement.bindLong(1, position.toLong()); statement.bindLong(2, id); statement.bindString(3, key); statement.executeUpdateDelete() }
                    statement.close()
                }
            }
            // Replaces the cache row with the new validators and an empty payload blob. The empty
            // blob is what marks the catalog as stored in per-item rows.
            db.insertWithOnConflict("catalog_cache", null, ContentValues().apply { put("playlist_id", id); put("source_url", url); put("format", format); put("etag", etag); put("last_modified", lastModified); put("body_hash", hash); put("payload", ByteArray(0)); put("updated_at", System.currentTimeMillis()) }, SQLiteDatabase.CONFLICT_REPLACE)
            // item_count is always written, but updated_at changes only when some row was added,
            // updated, deleted or moved.
            db.update("playlists", ContentValues().apply { put("item_count", itemCount); if (added + updated + deleted > 0 || moved) put("updated_at", System.currentTimeMillis()) }, "id=?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return CatalogWrite(added, updated, deleted, moved, itemCount)
    }

    /**
     * One row prepared for catalog_items: the unique key, the SHA-256 hash of the JSON payload,
     * the list position, and whether any episode is live.
     */
    private data class CatalogRow(val key: String, val hash: String, val position: Int, val item: CatalogItem, val payload: String, val hasLiveEpisodes: Boolean)

    /**
     * Builds rows in list order; the position is the item's index in items.
     */
    private fun buildCatalogRows(items: List<CatalogItem>): List<CatalogRow> {
        val duplicates = HashMap<String, Int>(); val digest = MessageDigest.getInstance("SHA-256")
        return items.mapIndexed { order, item ->
            // Items are keyed by URL, or by their descriptive fields when the URL is blank; repeats get a "#n" suffix.
            val stable = if (item.url.isNotBlank()) "u:${item.url}" else "s:${item.contentType}|${item.group}|${item.name}|${item.season}|${item.episode}"
            // Counts earlier repeats of the same stable key. Two items with the same URL get keys
            // "u:<url>" and "u:<url>#1", and a third gets "#2".
            val occurrence = duplicates[stable] ?: 0; duplicates[stable] = occurrence + 1
            val payload = itemToJson(item).toString(); val key = if (occurrence == 0) stable else "$stable#$occurrence"
            // The hash covers the full JSON payload, episodes included, so any field change makes
            // saveCatalog treat the row as updated.
            CatalogRow(key, digest.digest(payload.toByteArray(Charsets.UTF_8)).hex(), order, item, payload, item.episodes.any { it.contentType == "live" })
        }
    }

    /**
     * Lowercase hex, two characters per byte with the high nibble first; for example, byte 0x3F
     * becomes "3f".
     */
    private fun ByteArray.hex(): String = CharArray(size * 2) { index ->
        val value = this[index / 2].toInt() and 0xFF
        "0123456789abcdef"[if (index % 2 == 0) value ushr 4 else value and 15]
    }.concatToString()

    /**
     * Returns the set of favorite URLs, the table's primary key.
     */
    fun favorites(): Set<String> = readableDatabase.rawQuery("SELECT url FROM favorites", null).use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
    }

    /**
     * Keyed by URL, so one URL is a favorite at most once, whichever playlist it came from.
     */
    fun addFavorite(item: CatalogItem, playlistId: Long) {
        val values = ContentValues().apply {
            put("url", item.url); put("name", item.name); put("group_name", item.group); put("playlist_id", playlistId); put("added_at", System.currentTimeMillis())
            put("logo", item.logo); put("content_type", item.contentType); put("is_page", if (item.isPage) 1 else 0)
            put("show_name", item.showName); put("season", item.season); put("episode", item.episode)
        }
        // Re-adding a favorite replaces the row and refreshes added_at, which moves it to the top
        // of favoriteItems.
        writableDatabase.insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Deletion is by URL alone, matching the favorites primary key.
     */
    fun removeFavorite(url: String) {
        writableDatabase.delete("favorites", "url=?", arrayOf(url))
    }

    /**
     * Newest favorites first. The column order matches the positional arguments of the CatalogItem
     * constructor, and is_page is turned into a Boolean by comparing with 0.
     */
    fun favoriteItems(): List<CatalogItem> = readableDatabase.rawQuery("SELECT name,url,group_name,logo,content_type,is_page,show_name,season,episode FROM favorites ORDER BY added_at DESC", null).use { c ->
        generateSequence { if (c.moveToNext()) ContentClassifier.normalize(CatalogItem(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getInt(5)!=0,c.getString(6),c.getInt(7),c.getInt(8))) else null }.toList()
    }

    /**
     * Returns at most limit records, most recently watched first; limit is bound as a string
     * parameter.
     */
    fun history(limit: Int = 16): List<WatchRecord> = readableDatabase.rawQuery("SELECT name,url,content_type,playlist_id,position_ms,duration_ms,season,episode,watched_at FROM watch_history ORDER BY watched_at DESC LIMIT ?", arrayOf(limit.toString())).use { c ->
        generateSequence { if (c.moveToNext()) WatchRecord(c.getString(0),c.getString(1),c.getString(2),c.getLong(3),c.getLong(4),c.getLong(5),c.getInt(6),c.getInt(7),c.getLong(8)) else null }.toList()
    }

    /**
     * One history row per URL: watching the same URL again replaces its row, and watched_at is
     * always set to the time of this call.
     */
    fun saveProgress(record: WatchRecord) {
        val values = ContentValues().apply {
            put("url", record.url); put("name", record.name); put("content_type", record.contentType)
            put("playlist_id", record.playlistId); put("position_ms", record.positionMs); put("duration_ms", record.durationMs)
            put("season", record.season); put("episode", record.episode); put("watched_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict("watch_history", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Writes the last-played setting and the history row in one transaction, so either both are
     * stored or neither is.
     */
    fun savePlaybackState(item: CatalogItem, playlistId: Long, positionMs: Long, durationMs: Long, saveAsLastChannel: Boolean) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The last-played entry stores position 0, so it restarts from the beginning, while
            // the history row below keeps the real position.
            if (saveAsLastChannel) setSetting(KEY_LAST_PLAYED, itemToJson(item).apply {
                put("playlist_id", playlistId); put("position_ms", 0L)
            }.toString())
            // Negative positions are clamped to 0 before saving.
            saveProgress(WatchRecord(item.name, item.url, item.contentType, playlistId, positionMs.coerceAtLeast(0L), durationMs, item.season, item.episode))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the stored value, or fallback when the key has no row.
     */
    fun setting(key: String, fallback: String = ""): String = readableDatabase.rawQuery("SELECT value FROM settings WHERE key=?", arrayOf(key)).use {
        if (it.moveToFirst()) it.getString(0) else fallback
    }

    /**
     * Inserts or replaces the value for key.
     */
    fun setSetting(key: String, value: String) {
        val values = ContentValues().apply { put("key", key); put("value", value) }
        writableDatabase.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Unlike savePlaybackState, this keeps the given position in the last-played entry.
     */
    fun saveLastPlayed(item: CatalogItem, playlistId: Long, positionMs: Long) {
        setSetting(KEY_LAST_PLAYED, itemToJson(item).apply { put("playlist_id", playlistId); put("position_ms", positionMs) }.toString())
    }

    /**
     * Returns null when no entry is stored, the JSON cannot be parsed, the URL is blank, or
     * building the request throws.
     */
    fun lastPlayed(): PlayerRequest? {
        val raw = setting(KEY_LAST_PLAYED).ifBlank { return null }
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null; if (json.optString("url").isBlank()) return null
        return runCatching { PlayerRequest(itemFromJson(json), json.optLong("playlist_id", 0L), initialPositionMs = json.optLong("position_ms", 0L)) }.getOrNull()
    }

    private fun encodeItems(items: List<CatalogItem>): String = JSONArray().also { array -> items.forEach { array.put(itemToJson(it)) } }.toString()

    /**
     * Entries of the array that are not JSON objects are skipped.
     */
    private fun decodeItems(source: String, channelList: Boolean = false): List<CatalogItem> = JSONArray(source).let { array ->
        (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let { item -> itemFromJson(item, channelList) } }
    }

    /**
     * Serializes an item and, recursively, its episodes; itemFromJson reads back the same field
     * names.
     */
    private fun itemToJson(item: CatalogItem): JSONObject = JSONObject().apply {
        put("name", item.name); put("url", item.url); put("group", item.group); put("logo", item.logo)
        put("contentType", item.contentType); put("isPage", item.isPage); put("showName", item.showName)
        put("season", item.season); put("episode", item.episode); put("episodeTitle", item.episodeTitle); put("declaredType", item.declaredType)
        put("episodes", JSONArray().also { array -> item.episodes.forEach { episode -> array.put(itemToJson(episode)) } })
    }

    /**
     * Rebuilds an item recursively. Each episode is normalized with the same channelList flag
     * before the parent is. A missing group reads as "GENEL", a missing contentType as "unknown",
     * and missing numbers as 0.
     */
    private fun itemFromJson(json: JSONObject, channelList: Boolean = false): CatalogItem {
        val nested = json.optJSONArray("episodes") ?: JSONArray()
        return CatalogItem(name = json.optString("name"), url = json.optString("url"), group = json.optString("group", "GENEL"),
            logo = json.optString("logo"), contentType = json.optString("contentType", "unknown"), isPage = json.optBoolean("isPage"),
            showName = json.optString("showName"), season = json.optInt("season"), episode = json.optInt("episode"),
            episodeTitle = json.optString("episodeTitle"), declaredType = json.optString("declaredType"),
            episodes = (0 until nested.length()).mapNotNull { nested.optJSONObject(it)?.let { child -> itemFromJson(child, channelList) } })
            .let { ContentClassifier.normalize(it, channelList) }
    }

    private fun deflate(value: String): ByteArray {
        val input = value.toByteArray(Charsets.UTF_8); val deflater = Deflater(6); deflater.setInput(input); deflater.finish()
        val buffer = ByteArray(8192); val output = ByteArrayOutputStream()
        while (!deflater.finished()) output.write(buffer, 0, deflater.deflate(buffer))
        deflater.end(); return output.toByteArray()
    }

    /**
     * Inflates a zlib stream into UTF-8 text. If the input ends before the stream is finished, the
     * loop stops and returns what was inflated so far, and decoding that partial text usually
     * fails in readLegacyItems.
     */
    private fun inflate(bytes: ByteArray): String {
        val inflater = Inflater(); inflater.setInput(bytes); val buffer = ByteArray(8192); val output = ByteArrayOutputStream()
        while (!inflater.finished()) { val count = inflater.inflate(buffer); if (count == 0 && inflater.needsInput()) break; output.write(buffer, 0, count) }
        inflater.end(); return output.toString(Charsets.UTF_8.name())
    }

    companion object {
        /**
         * Settings key under which the last-played item is stored as JSON.
         */
        private const val KEY_LAST_PLAYED = "last_channel_json"
    }
}
