/*
 * Exposes user preferences kept in a Preferences DataStore as Flows and writes them back through
 * suspend setters. Each flow maps every preferences snapshot to one value and substitutes a
 * default when the key is absent, so readers get a value before anything has been saved. Boolean
 * options are stored as ints and read back as true only when the stored value is 1. Search history
 * is a string set of "index:keyword" entries. The index restores order because a set keeps none,
 * and addSearchHistory rewrites the whole set inside one edit.
 */
package com.torvolin.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * SettingsRepo — 用户偏好仓库
 *
 * DataStore Preferences Key 定义：
 * | 字段 | Key | 类型 | 默认值 | 说明 |
 * |------|-----|------|--------|------|
 * | theme | 'theme_mode' | int | 0 | 0=跟随系统,1=白天,2=夜间 |
 * | namingRule | 'naming_rule' | int | 1 | 0=歌名-作者,1=作者-歌名,2=仅歌名 |
 * | downloadBasePath | 'download_base_path' | string | '/sdcard/fan-music' | 下载根目录 |
 * | customStorageUri | 'custom_storage_uri' | string | '' | 自定义存储 SAF URI |
 * | storageAuthorized | 'storage_authorized' | int | 0 | 0=未授权,1=已授权 |
 * | searchHistory | 'search_history' | string set | 空 | 搜索历史,最多20条 |
 * | autoFillMeta | 'auto_fill_meta' | int | 1 | 0=关,1=开 |
 * | transitionStyle | 'transition_style' | int | 0 | 0=覆盖滑动,1=淡入淡出,2=底部滑入,3=缩放淡入,4=平行滑动,6=滑动淡入 |
 * | lyricLrcSidecar | 'lyric_lrc_sidecar' | int | 0 | 0=默认内嵌,1=同目录 .lrc |
 * | defaultSearchSource | 'default_search_source' | string | 'kuwo' | 默认搜索源 |
 */
class SettingsRepo(private val context: Context) {

    // ============================================================
    // 偏好 Key 定义
    // ============================================================

    internal object Keys {
        val THEME = intPreferencesKey("theme_mode")                        // 0=auto,1=light,2=dark
        val NAMING = intPreferencesKey("naming_rule")                      // 0=name_artist,1=artist_name,2=name_only
        val DOWNLOAD_PATH = stringPreferencesKey("download_base_path")     // 下载根目录
        val CUSTOM_STORAGE_URI = stringPreferencesKey("custom_storage_uri") // 自定义存储 SAF URI（空=未设置）
        val STORAGE_AUTHORIZED = intPreferencesKey("storage_authorized")   // 0=未授权,1=已授权
        val SEARCH_HISTORY = stringSetPreferencesKey("search_history")     // 搜索历史 set<"index:keyword">
        val AUTO_FILL_META = intPreferencesKey("auto_fill_meta")           // 0=关,1=开
        val TRANSITION_STYLE = intPreferencesKey("transition_style")       // 0=slide_cover,1=fade,2=slide_up,3=zoom,4=slide_lr,6=slide_fade
        val LYRIC_LRC_SIDECAR = intPreferencesKey("lyric_lrc_sidecar")     // 0=内嵌,1=单独.lrc
        val DEFAULT_SEARCH_SOURCE = stringPreferencesKey("default_search_source") // 默认搜索源
    }

    // ============================================================
    // 默认路径
    // ============================================================

    companion object {
        /**
         * Used only while download_base_path has never been written; once setDownloadPath stores a
         * value, the flow returns that value instead.
         */
        const val DEFAULT_BASE_PATH = "/sdcard/fan-music"
    }

    // ============================================================
    // Flow Getters
    // ============================================================

    val themeFlow: Flow<Int> = getDataStore(context).data.map { it[Keys.THEME] ?: ThemeMode.SYSTEM }
    val namingFlow: Flow<Int> = getDataStore(context).data.map { it[Keys.NAMING] ?: NamingRule.ARTIST_NAME } // 默认 作者 - 歌名
    val downloadPathFlow: Flow<String> = getDataStore(context).data.map {
        it[Keys.DOWNLOAD_PATH] ?: DEFAULT_BASE_PATH
    }
    val customStorageUriFlow: Flow<String> = getDataStore(context).data.map {
        // An empty string means no custom storage URI has been chosen, so callers must test for
        // emptiness rather than null.
        it[Keys.CUSTOM_STORAGE_URI] ?: ""
    }
    /**
     * Any stored value other than 1 reads as false; for example, a stored 2 reads as not
     * authorized.
     */
    val storageAuthorizedFlow: Flow<Boolean> = getDataStore(context).data.map {
        (it[Keys.STORAGE_AUTHORIZED] ?: 0) == 1
    }
    val searchHistoryFlow: Flow<List<String>> = getDataStore(context).data.map {
        // 存储格式："index:keyword"，按index排序
        val raw = it[Keys.SEARCH_HISTORY] ?: emptySet()
        // An entry is dropped if it has no integer before the first colon or a blank keyword after
        // it. Splitting happens at the first colon only, so "3:a:b" gives index 3 and the keyword
        // "a:b".
        raw.mapNotNull { entry ->
            val idx = entry.substringBefore(':', "").toIntOrNull() ?: return@mapNotNull null
            val kw = entry.substringAfter(':', "")
            if (kw.isBlank()) null else Pair(idx, kw)
        }.sortedBy { it.first }.map { it.second }
    }
    /**
     * Unlike the other boolean flags, this one reads as enabled when the key is unset.
     */
    val autoFillMetaFlow: Flow<Boolean> = getDataStore(context).data.map {
        (it[Keys.AUTO_FILL_META] ?: 1) == 1
    }
    val transitionStyleFlow: Flow<Int> = getDataStore(context).data.map { it[Keys.TRANSITION_STYLE] ?: TransitionStyle.SLIDE_COVER }
    val lyricLrcSidecarFlow: Flow<Boolean> = getDataStore(context).data.map {
        (it[Keys.LYRIC_LRC_SIDECAR] ?: 0) == 1
    }
    val defaultSourceFlow: Flow<String> = getDataStore(context).data.map {
        // The source name is returned as stored; the setter does not check it against any list of
        // sources.
        it[Keys.DEFAULT_SEARCH_SOURCE] ?: "kuwo"
    }

    // ============================================================
    // Suspend Setters
    // ============================================================

    suspend fun setTheme(mode: Int) = getDataStore(context).edit { it[Keys.THEME] = mode }
    /**
     * Integer setters store the value without a range check, so any int reaches the matching flow
     * unchanged.
     */
    suspend fun setNaming(rule: Int) = getDataStore(context).edit { it[Keys.NAMING] = rule }
    suspend fun setDownloadPath(path: String) = getDataStore(context).edit { it[Keys.DOWNLOAD_PATH] = path }
    suspend fun setCustomStorageUri(uri: String) = getDataStore(context).edit { it[Keys.CUSTOM_STORAGE_URI] = uri }
    suspend fun setStorageAuthorized(authorized: Boolean) = getDataStore(context).edit {
        it[Keys.STORAGE_AUTHORIZED] = if (authorized) 1 else 0
    }
    suspend fun setAutoFillMeta(enabled: Boolean) = getDataStore(context).edit {
        it[Keys.AUTO_FILL_META] = if (enabled) 1 else 0
    }
    suspend fun setTransitionStyle(style: Int) = getDataStore(context).edit { it[Keys.TRANSITION_STYLE] = style }
    suspend fun setLyricLrcSidecar(enabled: Boolean) = getDataStore(context).edit {
        it[Keys.LYRIC_LRC_SIDECAR] = if (enabled) 1 else 0
    }
    suspend fun setDefaultSource(source: String) = getDataStore(context).edit {
        it[Keys.DEFAULT_SEARCH_SOURCE] = source
    }

    /**
     * 添加搜索历史（最多20条）
     * 自动去重，最新优先
     */
    suspend fun addSearchHistory(keyword: String) {
        // Trimming happens before the duplicate check, so "  abc " and "abc" count as the same
        // keyword.
        val kw = keyword.trim()
        if (kw.isBlank()) return
        // Reading and rewriting inside one edit block means two additions made at the same time
        // cannot drop each other's keyword.
        getDataStore(context).edit { prefs ->
            val current = prefs[Keys.SEARCH_HISTORY] ?: emptySet()
            // This parsing must match searchHistoryFlow, or stored entries would be dropped or
            // misordered. Example: with {"0:b","1:a"} stored, adding "a" gives ["b","a"], then
            // ["b"] after removal, then ["a","b"], which is saved as {"0:a","1:b"}. Once the list
            // holds 20 keywords, adding a new one drops the entry that was at index 19.
            val filtered = current.mapNotNull { entry ->
                val idx = entry.substringBefore(':', "").toIntOrNull() ?: return@mapNotNull null
                val text = entry.substringAfter(':', "")
                if (text.isBlank()) null else Pair(idx, text)
            }.sortedBy { it.first }.map { it.second }.toMutableList()
            // 移除旧记录（如果存在）
            filtered.remove(kw)
            // 插入到头部
            filtered.add(0, kw)
            // 截断到20条
            val trimmed = filtered.take(20)
            // 重新编号存储（index:keyword）
            prefs[Keys.SEARCH_HISTORY] = trimmed.mapIndexed { i, text ->
                "$i:$text"
            }.toSet()
        }
    }

    /** 清空搜索历史 */
    suspend fun clearSearchHistory() {
        // Removing the key makes searchHistoryFlow emit an empty list through its emptySet
        // fallback.
        getDataStore(context).edit { it.remove(Keys.SEARCH_HISTORY) }
    }
}
