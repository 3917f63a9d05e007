package com.torvolin.app.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.torvolin.app.ui.component.LegacyTopBar
import com.torvolin.app.util.LogStore

/**
 * 日志页：打开时 LogStore 里的全部行，最旧在上；每行由 [LogLineItem] 绘制。
 */
@Composable
fun LogScreen(onBack: () -> Unit) {
    // A snapshot taken when the page opens; lines logged later show on the next visit.
    val lines = remember { LogStore.all() }
    val item = remember(lines) { LogLineItem(lines) }
    Column(modifier = Modifier.fillMaxSize()) {
        LegacyTopBar(title = "日志", onBack = onBack)
        LazyColumn(Modifier.fillMaxSize()) {
            items(lines.size) { index -> with(item) { LogLine(index) } }
        }
    }
}
