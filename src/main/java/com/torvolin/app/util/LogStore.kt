/*
 * Records log lines in two places: a capped in-memory list that all() returns as a copy, and a
 * file that each entry is appended to and synced to disk. init must be called before anything is
 * written to the file; earlier calls reach only memory and logcat. log and clear are synchronized
 * on the object, and file access also takes the shared lock.
 */
package com.torvolin.app.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 应用内文件日志。
 *
 * - 持久化到 app 私有目录下的 fan_music_log.txt
 * - 同时保留在内存中，可通过 all() 读取
 * - 初始化时文件超过 1MB 则清空
 */
object LogStore {
    private const val MAX_IN_MEMORY = 500  // 内存中最多保留 500 条
    private const val MAX_FILE_BYTES = 1_048_576L  // 1MB，超过时清空

    private val items = CopyOnWriteArrayList<String>()
    /**
     * Null until init runs; appendToFile silently skips writing while it is null.
     */
    private var file: File? = null
    private val lock = ReentrantLock()
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized log method.
     */
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault())

    fun init(context: Context) {
        file = File(context.filesDir, "fan_music_log.txt")
        // 文件过大则清空（避免长期累积）
        runCatching {
            if (file!!.length() > MAX_FILE_BYTES) {
                file!!.writeText("")
            }
        }
    }

    @Synchronized
    fun log(tag: String, message: String) {
        val line = "[${fmt.format(Date())}] [$tag] $message"
        items.add(line)
        if (items.size > MAX_IN_MEMORY) {
            // Removes the oldest entry, so the list never exceeds 500.
            items.removeAt(0)
        }
        appendToFile("$line\n")
        Log.d("TorvoLin", line)
    }

    private fun appendToFile(text: String) {
        val f = file ?: return
        lock.withLock {
            try {
                // 用 RandomAccessFile 追加写入
                RandomAccessFile(f, "rw").use { ra ->
                    ra.seek(ra.length())
                    val bytes = text.toByteArray(Charsets.UTF_8)
                    ra.write(bytes)
                    // 强制 fsync 到磁盘
                    ra.fd.sync()
                }
            } catch (e: Exception) {
                // 写入失败时忽略
            }
        }
    }

    fun all(): List<String> = items.toList()

    @Synchronized
    fun clear() {
        items.clear()
        lock.withLock {
            try {
                file?.writeText("")
            } catch (e: Exception) {
                // 清空失败时忽略
            }
        }
    }
}
