/*
 * Turns an IPTV catalog text, either an M3U playlist or JSON, into a flat list of CatalogItem
 * entries. The parse entry point picks the format, then hands off to a line-by-line M3U scan or to
 * JSON handling. JSON either groups episode lists into series items or is walked recursively,
 * passing group and title labels from parent keys down to nested URLs. A single `seen` set lives
 * for one parse call and drops duplicate URLs across the whole tree. Each item gets a content kind
 * from ContentClassifier and an isPage flag from isDirectMedia.
 */
package com.priviro.iptv.tv.data

import org.json.JSONArray
import org.json.JSONObject

/** M3U ve JSON (yaygın IPTV katalog şemaları) → düz [CatalogItem] listesi. */
object CatalogParser {

    /**
     * JSON is chosen when the format is "json" in any case, or when the text starts with `{` or
     * `[` after leading whitespace. For example, format "m3u" with source " [..." still goes to
     * parseJson.
     */
    fun parse(source: String, format: String): List<CatalogItem> =
        if (format.equals("json", true) || source.trimStart().let { it.startsWith("{") || it.startsWith("[") })
            parseJson(source) else parseM3u(source)

    // ---- M3U ----
    fun parseM3u(source: String): List<CatalogItem> {
        val out = mutableListOf<CatalogItem>()
        // Pending values are not reset after a URL line, so consecutive URLs without a new #EXTINF
        // reuse the previous title, group, logo and type.
        var pendingTitle = "KANAL"
        var pendingGroup = "GENEL"
        var pendingLogo = ""
        var pendingType = ""
        source.lineSequence().forEach { raw ->
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    // The title is the text after the first comma outside quotes, so
                    // group-title="A,B" does not split it. A missing comma or a blank title falls
                    // back to "KANAL".
                    val comma = line.firstCommaOutsideQuotes()
                    pendingTitle = comma.takeIf { it >= 0 }?.let { line.substring(it + 1).trim() }
                        ?.ifBlank { "KANAL" } ?: "KANAL"
                    pendingGroup = line.attribute("group-title")?.trim()?.ifBlank { "GENEL" } ?: "GENEL"
                    pendingLogo = line.attribute("tvg-logo") ?: ""
                    pendingType = line.attribute("type") ?: ""
                }
                // Only lines starting with these four schemes become items, compared
                // case-insensitively. Blank lines, other directives and any other text are
                // ignored.
                line.startsWith("http://", true) || line.startsWith("https://", true) ||
                    line.startsWith("rtsp://", true) || line.startsWith("rtmp://", true) -> {
                    out += CatalogItem(
                        name = pendingTitle,
                        url = line,
                        group = pendingGroup,
                        logo = pendingLogo,
                        contentType = ContentClassifier.classify(
                            pendingType, pendingGroup, line, pendingTitle, channelList = true
                        ),
                        isPage = !isDirectMedia(line),
                        declaredType = pendingType,
                    )
                }
            }
        }
        return out
    }

    // ---- JSON (sinematik DB dizisi → sade JSONObject ağacı; tam tip bildirimi gerektirmez) ----
    fun parseJson(source: String): List<CatalogItem> {
        // The root type follows the first non-space character. Malformed JSON throws JSONException
        // from the org.json constructor, and nothing here catches it.
        val root: Any = if (source.trimStart().startsWith("[")) JSONArray(source) else JSONObject(source)
        val items = mutableListOf<CatalogItem>()
        val seen = HashSet<String>()
        // If the root is an array and any element object has an "episodes" array, each object
        // element goes through addEpisodeSeries and non-objects are skipped. Otherwise the whole
        // tree is walked generically.
        if (root is org.json.JSONArray && generateSequence(0){it+1}.take(root.length()).any{root.optJSONObject(it)?.optJSONArray("episodes")!=null}) { for(i in 0 until root.length()) root.optJSONObject(i)?.let{ addEpisodeSeries(seen,items,it) } } else walk(seen,items,root)
        return items
    }

    /**
     * JSON null and missing values become "". Strings are trimmed, numbers and booleans are
     * stringified, and nested objects or arrays give "".
     */
    private fun text(value: Any?): String = when (value) { null, org.json.JSONObject.NULL -> ""; is String -> value.trim(); is Number, is Boolean -> value.toString(); else -> "" }
    private fun normUrl(value: Any?): String = text(value).let { if (it.startsWith("//")) "https:$it" else it }.takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) || it.startsWith("rtsp://", true) || it.startsWith("rtmp://", true) }.orEmpty()
    /**
     * The patterns are tried in order and the first match wins. "2. Sezon 5. Bölüm" gives (2,5),
     * "S01E03" gives (1,3) and "sezon-3/x/bolum-12" gives (3,12). No match gives (1,0).
     */
    private fun episodeNumbers(source: String): Pair<Int,Int> { val patterns = arrayOf(Regex("(\\d{1,2})\\s*\\.?\\s*(?:sezon|season)\\s*(\\d{1,3})\\s*\\.?\\s*(?:b[oö]l[uü]m|episode)", RegexOption.IGNORE_CASE),Regex("\\bS(\\d{1,2})\\s*E(\\d{1,3})\\b", RegexOption.IGNORE_CASE),Regex("sezon[-_/](\\d{1,2}).{0,24}?bolum[-_/](\\d{1,3})",RegexOption.IGNORE_CASE)) ; return patterns.firstNotNullOfOrNull { p->p.find(source)?.let{m -> val v=m.groupValues.drop(1).filter{it.isNotBlank()} ; (v.getOrNull(0)?.toIntOrNull()?:1) to (v.getOrNull(1)?.toIntOrNull()?:0)}} ?: (1 to 0) }

    /** Bölüm listesi taşıyabilen kayıt: bölümler sezon/bölüm sırasına dizilip tek dizi öğesinde toplanır;
     *  bölümsüz kayıtlar ve tek bölümlü filmler doğrudan tek öğe olarak eklenir. */
    private fun addEpisodeSeries(seen:HashSet<String>,out:MutableList<CatalogItem>,obj:org.json.JSONObject) {
        // The group is the first genre, skipping "Yeni Eklenenler" when a second genre exists.
        // Without genres it is the category text after its first comma, so "Dizi, Dram" gives
        // "Dram", and blank falls back to "GENEL".
        val name=text(obj.opt("title")).ifBlank{text(obj.opt("original_title"))}.ifBlank{"İsimsiz içerik"}; val type=text(obj.opt("type")); val genres=obj.optJSONArray("genres"); val group=when{ genres!=null&&genres.length()>0->text(genres.opt(0)).let{first->if(first.equals("Yeni Eklenenler",true)&&genres.length()>1) text(genres.opt(1)) else first}; else->text(obj.opt("category")).substringAfter(',',text(obj.opt("category"))).trim().ifBlank{"GENEL"} }; val logo=text(obj.opt("poster")); val episodes=obj.optJSONArray("episodes")
        // An episode URL comes from videoUrl, then video_url, then url, with JSON null falling
        // through to the next key. Rows without a valid URL are dropped. The dedup key joins href,
        // show name and episode title, so one URL may appear under different titles.
        val parsed=episodes?.let{rows->(0 until rows.length()).mapNotNull{val e=rows.optJSONObject(it)?:return@mapNotNull null; val href=normUrl(e.opt("videoUrl").takeUnless{v->v==org.json.JSONObject.NULL}?:e.opt("video_url").takeUnless{v->v==org.json.JSONObject.NULL}?:e.opt("url")); if(href.isBlank()) return@mapNotNull null; val episodeTitle=text(e.opt("title")); val(season,episode)=episodeNumbers("$episodeTitle $href"); if(!seen.add("$href|$name|$episodeTitle")) return@mapNotNull null; CatalogItem(episodeTitle.ifBlank{name},href,group,logo,isPage=!isDirectMedia(href),showName=name,season=season,episode=episode,episodeTitle=episodeTitle,declaredType=type)}}.orEmpty()
        // The single URL is the first episode's URL if any episode survived. Otherwise it is the
        // object's own url, then videoUrl.
        val singleUrl=parsed.firstOrNull()?.url ?: normUrl(obj.opt("url").takeUnless{it==org.json.JSONObject.NULL} ?: obj.opt("videoUrl"))
        // Episodes sort by season, and unnumbered episodes (0) go last within their season. Parsed
        // episodes yield one container item with an empty URL, holding copies relabelled with the
        // group label and kind. The exception is a movie with at most one episode, which becomes a
        // plain item and is skipped when its URL is blank or already seen.
        val ordered=parsed.sortedWith(compareBy<CatalogItem>{it.season}.thenBy{if(it.episode>0)it.episode else Int.MAX_VALUE}); val kind=ContentClassifier.classify(type,group,singleUrl,name,episodeCount=ordered.size,season=ordered.firstOrNull()?.season?:0,episode=ordered.firstOrNull()?.episode?:0); val groupLabel="${ContentClassifier.labelOf(kind)} · $group"; val singleMovie=kind=="movie"&&parsed.size<=1; if(parsed.isNotEmpty()&&!singleMovie) out+=CatalogItem(name,"",groupLabel,logo,contentType=kind,declaredType=type,episodes=ordered.map{it.copy(group=groupLabel,contentType=kind)}) else {if(singleUrl.isBlank()||!seen.add(singleUrl)) return; val fallbackEpisodeTitle=parsed.firstOrNull()?.episodeTitle.orEmpty(); out+=CatalogItem(name,singleUrl,groupLabel,logo,contentType=kind,isPage=!isDirectMedia(singleUrl),showName=name,declaredType=type,episodeTitle=fallbackEpisodeTitle)}
    }

    private fun walk(
        seen: HashSet<String>,
        out: MutableList<CatalogItem>,
        node: Any?,
        inheritedGroup: String = "GENEL",
        inheritedTitle: String = "",
    ) {
        when (node) {
            is JSONArray -> for (index in 0 until node.length()) walk(seen, out, node.opt(index), inheritedGroup, inheritedTitle)
            is String -> {
                val url = normUrl(node)
                if (url.isNotBlank() && seen.add(url)) {
                    val resolve = !isDirectMedia(url)
                    val derivedTitle = inheritedTitle.ifBlank { url.substringAfterLast('/').ifBlank { url } }
                    out += CatalogItem(
                        name = derivedTitle,
                        url = url,
                        group = inheritedGroup,
                        contentType = ContentClassifier.classify(group = inheritedGroup, url = url, name = derivedTitle),
                        isPage = resolve,
                    )
                }
            }
            is JSONObject -> {
                // Series objects are delegated as-is, so the inherited group and title are not
                // passed on.
                if (node.optJSONArray("episodes") != null) return addEpisodeSeries(seen, out, node)
                // This maps each normalized key to its original spelling, so "Stream-URL" matches
                // "stream_url". When two keys normalize alike, associateBy keeps the last one.
                val lower = node.keys().asSequence().associateBy { it.lowercase().replace('-', '_').replace(' ', '_') }
                val urlKeys = listOf(
                    "url","stream_url","streamurl","play_url","playurl","video_url","videourl",
                    "movie_url","embed_url","content_url","direct_url","source_url","src","file",
                    "link","href","stream","video","m3u8",
                )
                // Only the first listed key present is used. If its value is not a valid URL,
                // directUrl stays empty and later keys are not tried.
                val urlKey = urlKeys.firstOrNull { it in lower }
                val directUrl = urlKey?.let { normUrl(node.opt(lower.getValue(it))) }.orEmpty()
                val titleValue = listOf(
                    "name","title","label","display_name","channel_name","movie_name","vod_name",
                    "episode_name","filename",
                ).mapNotNull { key -> lower[key]?.let { node.opt(it) } }
                    .map { text(it) }
                    .firstOrNull { it.isNotBlank() } ?: ""
                val groupValue = listOf(
                    "group","group_title","category","category_name","genre","folder","section",
                ).mapNotNull { key -> lower[key]?.let { node.opt(it) } }
                    .map { text(it) }
                    .firstOrNull { it.isNotBlank() } ?: ""
                val effectiveGroup = groupValue.ifBlank { inheritedGroup }
                val declaredType = lower["type"]?.let { node.opt(it) }?.let { text(it) }.orEmpty()

                // An object with a URL is a leaf. The return stops descent into its children even
                // when the URL was a duplicate and nothing was added.
                if (directUrl.isNotBlank()) {
                    if (seen.add(directUrl)) {
                        val resolve = !isDirectMedia(directUrl)
                        val effectiveTitle = titleValue.ifBlank {
                            inheritedTitle.ifBlank { directUrl.substringAfterLast('/').ifBlank { directUrl } }
                        }
                        // The logo keys are read with their exact spelling, not through the
                        // normalized map.
                        val logoValue = node.opt("logo").takeUnless { it == JSONObject.NULL }
                            ?: node.opt("poster")
                        out += CatalogItem(
                            name = effectiveTitle,
                            url = directUrl,
                            group = effectiveGroup.ifBlank { "GENEL" },
                            logo = text(logoValue),
                            contentType = ContentClassifier.classify(
                                declaredType,
                                effectiveGroup,
                                directUrl,
                                effectiveTitle,
                            ),
                            isPage = resolve,
                            declaredType = declaredType,
                        )
                    }
                    return
                }

                // Under these container keys, children use the raw key as their group and keep the
                // inherited title instead of the key name.
                val metadataRoots = setOf(
                    "data","items","results","movies","movie","films","film","vod","series","shows",
                    "episodes","channels","live","streams","sources","videos","list","catalog",
                )
                // Image keys are not descended, so poster or icon URLs never become catalog items.
                val skipValues = setOf("poster","image","cover","logo","thumbnail","icon")
                node.keys().forEach { keyText ->
                    val value = node.opt(keyText)
                    // Numbers, booleans and null values hold no URLs, so they are skipped.
                    if (value !is JSONArray && value !is JSONObject && value !is String) return@forEach
                    val normalizedKey = keyText.lowercase().replace('-', '_').replace(' ', '_')
                    val childGroup = if (normalizedKey in metadataRoots) keyText else effectiveGroup
                    val childTitle = if (titleValue.isNotBlank()) titleValue
                    else if (normalizedKey in metadataRoots) inheritedTitle else keyText
                    if (normalizedKey !in skipValues) {
                        walk(seen, out, value, childGroup, childTitle)
                    }
                }
            }
        }
    }

    /**
     * Matches name="value" only at the start or after whitespace, in double quotes, ignoring case.
     * It returns null when the attribute is absent.
     */
    private fun String.attribute(name: String): String? =
        Regex("""(?:^|\s)$name="([^"]*)"""", RegexOption.IGNORE_CASE).find(this)?.groupValues?.get(1)

    /**
     * Each double quote toggles the quoted state, so commas inside quoted attribute values are
     * skipped.
     */
    private fun String.firstCommaOutsideQuotes(): Int {
        var quoted = false
        forEachIndexed { index, char ->
            if (char == '"') quoted = !quoted else if (char == ',' && !quoted) return index
        }
        return -1
    }

    /**
     * The query string is dropped before the extension check, so "x.m3u8?token=1" counts as direct
     * media. A "/vs/tt" plus digits path and streaming schemes also count as direct. Everything
     * else is treated as a page, so isPage is true.
     */
    private fun isDirectMedia(url: String): Boolean {
        val path = url.lowercase().substringBefore('?')
        return path.endsWith(".m3u8") || path.endsWith(".mp4") || path.endsWith(".mkv") ||
            path.endsWith(".ts")  || path.endsWith(".mpd") || path.endsWith(".avi") ||
            path.endsWith(".mov") || path.endsWith(".webm") ||
            (path.contains("/vs/") && Regex("/vs/tt\\d+").containsMatchIn(path)) || url.lowercase().startsWith("rtsp://") ||
            url.lowercase().startsWith("rtmp://") || url.lowercase().startsWith("mms://")
    }
}
