package com.torvolin.app.data.download

import com.torvolin.app.data.local.NamingRule
import com.torvolin.app.data.local.SettingsRepo
import com.torvolin.app.data.model.MetaSong
import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.Song

/** 下载请求参数 */
data class DownloadTicket(
    val song: Song,
    val quality: Quality,
    val meta: MetaSong? = null,
    val basePath: String = SettingsRepo.DEFAULT_BASE_PATH,
    val naming: Int = NamingRule.NAME_ARTIST,
    val overwrite: Boolean = false,
)
