package com.torvolin.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 一首已下载的歌曲（可能多版本音质） */
@Entity(tableName = "download_song")
data class DownloadSong(
    @PrimaryKey val songId: String,
    val name: String,
    val artist: String,
    val album: String = "",
    val coverUrl: String = "",
    val source: String = "kuwo",
    // 用户下载时所选的音质集合；空串 = 老数据
    val qualitiesJson: String = "",
    val addedTime: Long = System.currentTimeMillis()
)
