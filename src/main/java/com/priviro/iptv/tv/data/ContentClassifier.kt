package com.priviro.iptv.tv.data

/**
 * Katalog öğesini sınıflandıran saf fonksiyon (Android bağımlılığı yok).
 * Karar sırası:
 *  1) Bildirilen tür (type=movie/series/live) — kesin sinyal.
 *  2) Bölüm/sezon işareti (S01E02, 1x05, "3. Sezon", "5. Bölüm") — dizi.
 *  3) Yoldaki dizi klasörü (/series/, /dizi/ ...).
 *  4) Grup adı ("Canlı Yayın", "Dizi", "Film", ...) ve yoldaki film klasörü.
 *  5) Çıplak URL şekli yedeği: canlı akış (m3u8/mpd...), dosya uzantılı VOD (mp4/mkv...).
 * Hiçbir kural isabet etmezse tür bilinmiyor ([UNKNOWN]) döner; [labelOf] bunu
 * "DİĞER" olarak gösterir.
 */
object ContentClassifier {

    /** Sınıflandırma sonuçları. */
    const val LIVE = "live"
    const val MOVIE = "movie"
    const val SERIES = "series"
    const val UNKNOWN = "unknown"

    /** Sezon/bölüm işaretleri — ad ya da URL yolunda aranır. */
    private val EPISODE_PATTERNS = listOf(
        Regex("""\bs\d{1,2}[\s._-]?e\d{1,3}\b""", RegexOption.IGNORE_CASE),
        Regex("""\b\d{1,2}[x]\d{2,3}\b""", RegexOption.IGNORE_CASE),
        Regex("""\b\d{1,2}\s*\.?\s*(?:sezon|season)\b""", RegexOption.IGNORE_CASE),
        Regex("""\b\d{1,3}\s*\.?\s*(?:bolum|bölüm|episode)\b""", RegexOption.IGNORE_CASE),
        Regex("""(?:sezon|season)[\s._-]*\d{1,2}""", RegexOption.IGNORE_CASE),
        Regex("""(?:bolum|bölüm|episode)[\s._-]*\d{1,3}""", RegexOption.IGNORE_CASE),
    )

    /**
     * Matches years 1900 to 2099 only when there is '(', '[' or whitespace before and ')', ']',
     * whitespace or the end after. "Name (2010)" and "Name 2010" match; "Name2010" and a leading
     * "2010 Name" do not.
     */
    private val YEAR_PATTERN = Regex("""(?:\(|\[|\s)(19\d{2}|20\d{2})(?:\)|\]|\s|$)""")

    /**
     * Grup adı token'ları — yaygın Türkçe/İngilizce küratör etiketleri.
     */
    private val GROUP_SERIES = setOf(
        "dizi", "diziler", "dizi-film", "dizifilm", "sezon", "bolum", "episode", "episodes",
        "season", "series", "tv-show", "tvseries", "full-bolum",
    )
    private val GROUP_MOVIE = setOf(
        "film", "filmler", "film izle", "movie", "movies", "sinema", "cinema",
        "vizyon", "vizyondakiler", "vizyona yeni girenler", "film-hd",
    )
    private val GROUP_LIVE = setOf(
        "canli", "canli-yayin", "canli-tv", "live", "live-tv", "kanal", "kanallar",
        "channel", "channels",
    )
    /**
     * ZAYIF canlı etiketleri (tv/haber/spor/radyo/müzik/belgesel). Tek başlarına
     * kesin sinyal sayılmazlar: yalnızca VOD bağlamı (uzantı/yol/vod-token) yoksa
     * öğeyi Canlı'ya alırlar.
     */
    private val GROUP_LIVE_WEAK = setOf(
        "tv", "haber", "news", "spor", "sport", "sports", "radio", "muzik", "belgesel",
    )
    /**
     * VOD/arşiv bağlam token'ları — tür klasörleri ("Aksiyon", "Bilim Kurgu"...),
     * platform adları ("netflix", "blutv"...) ve kalite etiketleri. Grup adında
     * geçmeleri çıplak URL canlı yedeğini devre dışı bırakır.
     */
    private val VOD_CONTEXT_TOKENS = setOf(
        "vod", "video", "izle", "izle izle", "izleizle", "arşiv", "arsiv",
        "full hd", "fullhd", "hd", "4k",
        "aksiyon", "action", "dram", "drama", "komedi", "comedy", "korku", "horror",
        "gerilim", "thriller", "bilim kurgu", "bilim-kurgu", "scifi", "sci-fi",
        "fantastik", "fantasy", "macera", "adventure", "aile", "family",
        "animasyon", "animation", "cizgi film", "cartoon", "suc", "crime",
        "gizem", "mystery", "romantik", "romance", "tarih", "history",
        "western", "yabanci", "yabanci-film", "turk", "turkce", "tr-film",
        "imdb", "netflix", "disney", "prime", "exxen", "blutv", "mubi",
        "mini dizi", "mini-dizi", "film-seti",
    )

    private val VOD_CONTAINERS = listOf(
        ".mp4", ".mkv", ".avi", ".mov", ".wmv", ".flv", ".mpg", ".mpeg", ".webm", ".ts",
    )

    private val LIVE_SHAPES = listOf(
        ".m3u8", ".m3u", ".mpd", ".ism", "/playlist", "get.php", "rtsp://", "rtmp://",
    )

    /**
     * Dosya-indirme yol ipuçları — bu şekildeki URL'ler çıplak URL yedeğinde
     * [UNKNOWN] kalır.
     */
    private val FILE_DOWNLOAD_HINTS = listOf(
        "download", "/dl/", "dl.php", "/file/",
    )

    // URL yolundaki klasör ipuçları.
    private val LIVE_PATH_HINTS = listOf("/live/", "/canli/", "/kanal/", "/channels/")
    private val SERIES_PATH_HINTS = listOf("/series/", "/dizi/", "/season/", "/tv-show/")
    private val MOVIE_PATH_HINTS = listOf("/movie/", "/film/", "/movies/", "/movies!", "/vod/movie")

    /** Tür için görünen etiket. */
    fun labelOf(contentType: String): String = when (contentType) {
        SERIES -> "DİZİ"
        LIVE -> "CANLI"
        MOVIE -> "FİLM"
        else -> "DİĞER"
    }

    /**
     * [channelList] = kaynak bir canlı kanal listesi mi; çıplak URL yedeği buna dayanır.
     * Öğenin URL'si boşsa ilk bölümün URL'si kullanılır.
     */
    fun classify(item: CatalogItem, channelList: Boolean = false): String {
        // A blank item URL falls back to the first episode's URL. More than one episode makes the
        // item a series on its own.
        return classify(
            declaredType = item.declaredType,
            group = item.group,
            url = item.url.ifBlank { item.episodes.firstOrNull()?.url.orEmpty() },
            name = item.name,
            episodeCount = item.episodes.size,
            season = item.season,
            episode = item.episode,
            channelList = channelList,
        )
    }

    /**
     * With every argument at its default the result is UNKNOWN, or LIVE when channelList is true.
     */
    fun classify(
        declaredType: String = "",
        group: String = "",
        url: String = "",
        name: String = "",
        episodeCount: Int = 0,
        season: Int = 0,
        episode: Int = 0,
        channelList: Boolean = false,
    ): String {
        // The declared type is normalized, so case and Turkish letters do not matter, and its words
        // are joined by '-' as in "live-tv". Live is checked before series and movie.
        val declared = declaredType.normalize().replace(' ', '-')
        when {
            declared in DECLARED_LIVE -> return LIVE
            declared in DECLARED_SERIES -> return SERIES
            declared in DECLARED_MOVIE -> return MOVIE
        }

        // Bölüm/sezon gerçek bölüm öğelerinden veya başlık/yol işaretinden gelir.
        val hasEpisode = episodeCount > 1 || (season > 0 && episode > 0) ||
            EPISODE_PATTERNS.any { it.containsMatchIn(name) } ||
            EPISODE_PATTERNS.any { it.containsMatchIn(url.pathOf()) }
        val path = url.pathOf()
        if (hasEpisode) {
            return SERIES
        }
        // A series folder in the path wins over any group label, even "Film".
        if (SERIES_PATH_HINTS.any { path.contains(it) }) return SERIES

        val groupTokens = group.tokens()
        val looksSeries = groupTokens.any { it in GROUP_SERIES }
        val looksMovie = groupTokens.any { it in GROUP_MOVIE }
        val looksLive = groupTokens.any { it in GROUP_LIVE }
        val looksLiveWeak = groupTokens.any { it in GROUP_LIVE_WEAK }
        // VOD bağlamı: grupta tür/platform/arşiv token'ı, VOD uzantısı ya da film yolu.
        val vodContext = groupTokens.any { it in VOD_CONTEXT_TOKENS } ||
            url.hasMovieShape() || MOVIE_PATH_HINTS.any { path.contains(it) }

        // Canlı grup etiketi diğer grup sinyallerine baskın gelir.
        if (looksLive) return LIVE
        // A group such as "Dizi Film" hits both the series and the movie sets and ends up here.
        if (looksSeries && looksMovie) {
            // Çatışan grup etiketlerinde yalnızca bölüm işareti karar verir; yoksa belirsiz.
            return if (hasEpisode) SERIES else UNKNOWN
        }
        if (looksSeries) return SERIES
        if (looksMovie) return MOVIE
        // A movie folder returns before any live check, so "/movie/x.m3u8" stays a movie.
        if (MOVIE_PATH_HINTS.any { path.contains(it) }) return MOVIE
        // VOD bağlamı yoksa indirme yolu olmayan canlı URL şekli ya da zayıf canlı grubu Canlı'ya yeter.
        if (!vodContext && (isLiveShape(url) && !isFileDownload(url) || looksLiveWeak)) return LIVE
        if (!vodContext) {
            // Çıplak URL yedeği.
            return when {
                isFileDownload(url) -> UNKNOWN
                isLiveShape(url) -> LIVE
                !channelList && YEAR_PATTERN.containsMatchIn(name) -> MOVIE
                // Inside a channel list, anything not shaped like a download counts as live.
                channelList && !isFileDownload(url) -> LIVE
                else -> UNKNOWN
            }
        }
        // VOD bağlamlı grup: bölüm işareti varsa dizi, yoksa film.
        return if (hasEpisode) SERIES else MOVIE
    }

    /** Bölümleri de sınıflandırıp türü öğeye yazar. */
    fun normalize(item: CatalogItem, channelList: Boolean = false): CatalogItem {
        val normalizedEpisodes = item.episodes.map { normalize(it, channelList) }
        // URL'siz öğenin tek bölümü film sayılırsa öğe o bölümün akışıyla düz filme çevrilir.
        val singleEpisode = normalizedEpisodes.singleOrNull()
        // An item with no URL and exactly one episode may collapse into a flat movie. The
        // episode's season and episode numbers are passed in, so a real S/E episode still comes
        // out as a series.
        if (item.url.isBlank() && singleEpisode != null) {
            val candidateKind = classify(
                declaredType = item.declaredType,
                group = item.group,
                url = singleEpisode.url,
                name = item.name.ifBlank { singleEpisode.name },
                season = singleEpisode.season,
                episode = singleEpisode.episode,
                channelList = channelList,
            )
            if (candidateKind == MOVIE) {
                return item.copy(
                    name = item.name.ifBlank { singleEpisode.name },
                    url = singleEpisode.url,
                    logo = item.logo.ifBlank { singleEpisode.logo },
                    contentType = MOVIE,
                    isPage = singleEpisode.isPage,
                    episodeTitle = singleEpisode.episodeTitle,
                    episodes = emptyList(),
                )
            }
        }
        // Aksi halde tür, normalize edilmiş bölümlerle birlikte belirlenir.
        val kind = classify(item.copy(episodes = normalizedEpisodes), channelList)
        // Episodes are classified first with the same channelList. The item's kind then sees their
        // count and the first episode's URL.
        return item.copy(contentType = kind, episodes = normalizedEpisodes)
    }

    /**
     * Yields the whole normalized group, each word, and the words joined by '-'. Hyphenated set
     * entries can only match through that join: "Canlı Yayın" gives "canli yayin", "canli",
     * "yayin" and "canli-yayin". Multi-word entries such as "film izle" match only when they make
     * up the entire group.
     */
    private fun String.tokens(): Set<String> {
        val normalized = normalize()
        if (normalized.isBlank()) return emptySet()
        val parts = normalized.split(' ').filter { it.isNotBlank() }
        return buildSet {
            add(normalized)
            addAll(parts)
            if (parts.size > 1) {
                add(parts.joinToString("-"))
                add(parts.joinToString(" "))
            }
        }
    }

    /**
     * Turkish letters are mapped before lowercase(), because lowercasing 'İ' alone gives 'i' plus
     * a combining dot, and the next regex would turn that dot into a word break. The result holds
     * only a-z, 0-9 and single spaces, so "Canlı-Yayın" becomes "canli yayin".
     */
    private fun String.normalize(): String = this
        .replace('ı', 'i').replace('İ', 'i').replace('I', 'i')
        .replace('ş', 's').replace('Ş', 's')
        .replace('ğ', 'g').replace('Ğ', 'g')
        .replace('ü', 'u').replace('Ü', 'u')
        .replace('ö', 'o').replace('Ö', 'o')
        .replace('ç', 'c').replace('Ç', 'c')
        .replace('â', 'a').replace('Â', 'a')
        .lowercase()
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()

    /**
     * Only the query is dropped. Scheme and host stay, so path hints are matched against the host
     * too.
     */
    private fun String.pathOf(): String = lowercase().substringBefore('?')

    private fun String.hasMovieShape(): Boolean {
        val path = pathOf()
        // .ts is left out because MPEG-TS is also a common live stream container, so a plain .ts
        // URL gives no VOD context.
        return VOD_CONTAINERS.any { it != ".ts" && path.endsWith(it) } ||
            MOVIE_PATH_HINTS.any { path.contains(it) }
    }

    private fun isLiveShape(url: String): Boolean {
        val u = url.lowercase()
        val path = u.substringBefore('?')
        // Yolda canlı klasörü, canlı akış şekli ya da m3u8/mpd uzantısı.
        return LIVE_PATH_HINTS.any { u.contains(it) } ||
            LIVE_SHAPES.any { path.contains(it) } ||
            path.endsWith(".m3u8") || path.endsWith(".mpd")
    }

    /**
     * With no '?' the query part is empty, so only the path hints can match.
     */
    private fun isFileDownload(url: String): Boolean {
        val u = url.lowercase()
        val path = u.substringBefore('?')
        // Yolda dosya-indirme kipi VEYA sorgu dizgesinde download/dl=1 göstergesi.
        return FILE_DOWNLOAD_HINTS.any { path.contains(it) } ||
            u.substringAfter('?', "").let { it.contains("download") || it.contains("dl=1") }
    }

    private val DECLARED_LIVE = setOf(
        "live", "live-tv", "livetv", "channel", "channels", "canli", "canlitv", "tv", "iptv",
    )
    private val DECLARED_SERIES = setOf(
        "series", "serie", "show", "shows", "tv-series", "tvseries", "dizi", "diziler", "season", "seasons",
    )
    private val DECLARED_MOVIE = setOf(
        "movie", "movies", "film", "films", "cinema", "sinema",
    )
}
