package com.torvolin.app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

/**
 * 用系统中可播放音频的应用打开本地文件：经 FileProvider（R.xml.file_paths）生成 content:// 地址并授予读权限。
 */
object OpenAudio {

    fun open(context: Context, path: String) {
        val file = File(path)
        // Unknown extensions fall back to the generic audio type.
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "audio/*"
        // getUriForFile needs this authority to match a declared FileProvider, and the file must
        // lie under that provider's configured paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Starting from a non-Activity context needs a new task.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LogStore.log("Dl", "open audio: no app for $mime ${file.name}")
        }
    }
}
