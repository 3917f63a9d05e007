/*
 * Shows a song's download options and lets the user pick audio qualities and optionally attach
 * source metadata before starting a download. DownloadDialog reads all of its data from
 * DownloadUiState and reports each choice through callbacks, so toggles take effect only when the
 * caller updates that state. It keeps three local values: metaOpen and detailOpen decide whether
 * the search dialog, the detail dialog or the main dialog is drawn, and hint holds a validation
 * message. When replaceConfirm is true, a confirmation dialog is drawn on top. Helpers format
 * metadata durations and estimate a file size from bitrate when a quality has no size.
 */
package com.torvolin.app.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.torvolin.app.data.model.MetaSong
import com.torvolin.app.data.model.Quality
import com.torvolin.app.data.model.QualityDefaults
import com.torvolin.app.data.model.Song
import com.torvolin.app.ui.theme.onSurfaceVariant
import com.torvolin.app.ui.viewmodel.DownloadUiState
import com.torvolin.app.util.humanSize
import java.util.Locale

/**
 * 音质选择对话框：复选框逐项选择音质、"显示全部"开关、
 * "添加元信息"选择源信息（封面/歌词）、开始下载。
 */
@Composable
fun DownloadDialog(
    ui: DownloadUiState,
    metaSearch: suspend (String) -> List<MetaSong>,
    metaLyric: suspend (MetaSong) -> String,
    downloading: (Song, Quality) -> Boolean,
    onClose: () -> Unit,
    onToggleQuality: (Quality) -> Unit,
    onToggleShowAll: () -> Unit,
    onToggleAddMeta: () -> Unit,
    onSelectMeta: (MetaSong?) -> Unit,
    onStart: () -> Unit,
    replaceConfirm: Boolean = false,
    onConfirmReplace: () -> Unit = {},
    onCancelReplace: () -> Unit = {}
) {
    // With no song, the composable emits nothing, so the dialog disappears rather than showing
    // empty.
    val song = ui.song ?: return
    // These flags are remembered, so they last across recompositions but reset once the dialog
    // leaves composition.
    var metaOpen by remember { mutableStateOf(false) }
    var detailOpen by remember { mutableStateOf(false) }
    // Holds the error text shown under the options; each interaction sets it back to null so a
    // stale message goes away.
    var hint by remember { mutableStateOf<String?>(null) }

    // Both conditions are needed, so the detail view never opens without metadata to show; while
    // it is open, it replaces the main dialog.
    if (detailOpen && ui.selectedMeta != null) {
        SourceInfoDetailDialog(
            meta = ui.selectedMeta,
            onDismiss = { detailOpen = false }
        )
        // The early return ensures only one dialog is on screen at a time.
        return
    }

    if (metaOpen) {
        // Blank fields are dropped so no double spaces appear, e.g. name "A", artist "", album "B"
        // gives "A B".
        val kw = listOf(song.name, song.artist, song.album).filter { it.isNotBlank() }.joinToString(" ")
        // onPick both reports the choice and closes the search, while onDismiss closes it and
        // leaves the current selection unchanged.
        MetadataDialog(
            defaultKeyword = kw,
            search = metaSearch,
            fetchLyric = metaLyric,
            onPick = { onSelectMeta(it); metaOpen = false },
            onDismiss = { metaOpen = false }
        )
        return
    }

    // If labels repeat, associateBy keeps the last quality with each label.
    val byLabel = ui.qualities.associateBy { it.label }
    // With showAll, every parsed quality is listed in its own order; otherwise the fixed default
    // list is shown, using parsed entries where labels match.
    val displayed = if (ui.showAll) ui.qualities else defaultFour(byLabel)

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(song.name, maxLines = 1) },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                // A row is disabled when its label is already downloaded or a download of this
                // song at this quality is running; its checkbox still reflects ui.selected.
                displayed.forEach { q ->
                    val disabled = q.label in ui.downloadedLabels || downloading(song, q)
                    val checked = q.label in ui.selected
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = !disabled) {
                            hint = null
                            onToggleQuality(q)
                        }.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The new checked value is ignored and treated as a toggle request,
                        // matching the row click.
                        Checkbox(checked = checked, onCheckedChange = {
                            if (!disabled) {
                                hint = null
                                onToggleQuality(q)
                            }
                        }, enabled = !disabled)
                        Text(q.label, fontSize = 15.sp,
                            color = if (disabled) MaterialTheme.colors.onSurfaceVariant
                            else MaterialTheme.colors.onSurface,
                            modifier = Modifier.weight(1f))
                        // 右侧大小：优先用音质项自带的大小，没有时用时长×码率估算
                        val size = q.size.ifBlank { estimateSize(q, song.duration) }
                        // The size stays blank when the quality has none and estimation fails, and
                        // then the right side is left empty.
                        if (size.isNotBlank()) {
                            Text(size, fontSize = 13.sp,
                                color = MaterialTheme.colors.onSurfaceVariant)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("显示全部", fontSize = 14.sp)
                        Spacer(Modifier.width(6.dp))
                        // Like the checkboxes, the switches ignore the value passed in and ask the
                        // caller to flip the matching flag in ui.
                        Switch(checked = ui.showAll, onCheckedChange = { onToggleShowAll() })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("添加元信息", fontSize = 14.sp)
                        Spacer(Modifier.width(6.dp))
                        Switch(checked = ui.addMeta, onCheckedChange = { onToggleAddMeta() })
                    }
                }
                // The metadata area has three states: a spinner while loading, a search button
                // when nothing is chosen, or a card for the chosen metadata.
                if (ui.addMeta) {
                    Spacer(Modifier.height(8.dp))
                    when {
                        ui.metaLoading -> Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("正在获取源信息…", fontSize = 13.sp,
                                color = MaterialTheme.colors.onSurfaceVariant)
                        }
                        ui.selectedMeta == null -> Button(onClick = {
                            hint = null
                            metaOpen = true
                        }) { Text("搜索源信息") }
                        else -> {
                            // Tapping the card opens the read-only detail view through detailOpen.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        hint = null
                                        detailOpen = true
                                    }
                                    .padding(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                AsyncImage(model = ui.selectedMeta.cover, contentDescription = null,
                                    modifier = Modifier.size(42.dp), contentScale = ContentScale.Crop)
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        ui.selectedMeta.name + if (ui.selectedMeta.edited) "（编辑）" else "",
                                        fontSize = 14.sp,
                                        maxLines = 1,
                                    )
                                    Text(ui.selectedMeta.artist + " · " + ui.selectedMeta.album, fontSize = 12.sp,
                                        color = MaterialTheme.colors.onSurfaceVariant, maxLines = 1)
                                    Text(
                                        ui.selectedMeta.sourceLabel,
                                        fontSize = 11.sp,
                                        color = MaterialTheme.colors.primary,
                                    )
                                }
                            }
                            Row {
                                TextButton(onClick = {
                                    hint = null
                                    metaOpen = true
                                }) { Text("切换") }
                                // Passing null clears the choice, which brings back the search
                                // button on the next composition.
                                TextButton(onClick = { onSelectMeta(null) }) { Text("移除") }
                            }
                        }
                    }
                }
                if (hint != null) {
                    Spacer(Modifier.height(8.dp))
                    // The null check just above makes the !! hold within this composition.
                    Text(hint!!, color = MaterialTheme.colors.error, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onClose) { Text("取消") }
                Spacer(Modifier.width(8.dp))
                // Validation runs in order, so if metadata is missing and nothing is selected,
                // only the metadata hint shows; onStart runs only when both checks pass.
                Button(onClick = {
                    if (ui.addMeta && ui.selectedMeta == null) {
                        hint = "请先搜索/选择源信息"
                    } else if (ui.selected.isEmpty()) {
                        hint = "请选择至少一个音质"
                    } else {
                        onStart()
                    }
                }) { Text("开始下载") }
            }
        },
        dismissButton = null
    )

    // Drawn after the main dialog so it appears on top; confirming calls onConfirmReplace then
    // onClose, while cancelling leaves the main dialog open.
    if (replaceConfirm) {
        AlertDialog(
            onDismissRequest = onCancelReplace,
            confirmButton = { TextButton(onClick = { onConfirmReplace(); onClose() }) { Text("重新下载") } },
            dismissButton = { TextButton(onClick = onCancelReplace) { Text("取消") } },
            title = { Text("文件已存在") },
            text = { Text("本地已有同名文件（歌名.后缀），是否重新下载覆盖？") }
        )
    }
}

/**
 * A read-only view of one MetaSong that the user can only close.
 */
@Composable
private fun SourceInfoDetailDialog(
    meta: MetaSong,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("搜索结果") },
        text = {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                AsyncImage(
                    model = meta.cover,
                    contentDescription = null,
                    modifier = Modifier
                        .size(96.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(14.dp))
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        meta.name + if (meta.edited) "（编辑）" else "",
                        fontSize = 16.sp,
                    )
                    InfoRow("歌手", meta.artist)
                    InfoRow("专辑", meta.album)
                    InfoRow("来源", meta.sourceLabel)
                    // The duration row is left out when blank; a non-numeric value still shows a
                    // row, with "-" as its value.
                    if (meta.duration.isNotBlank()) {
                        InfoRow("时长", formatMetaDuration(meta.duration))
                    }
                }
            }
        },
    )
}

/**
 * The label keeps its natural width and the value takes the rest, with up to two lines; a blank
 * value shows as "-".
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            "$label：",
            fontSize = 13.sp,
            color = MaterialTheme.colors.onSurfaceVariant,
        )
        Text(
            value.ifBlank { "-" },
            fontSize = 13.sp,
            maxLines = 2,
            modifier = Modifier.weight(1f),
        )
    }
}

private fun formatMetaDuration(duration: String): String {
    // MetaSong's duration is in seconds. A non-numeric value yields "", which InfoRow then shows as
    // "-". For example, 215 gives "03:35". Minutes are not wrapped into hours, so 3725 gives "62:05".
    val totalSeconds = duration.toLongOrNull() ?: return ""
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    // Locale.US keeps ASCII digits whatever the device locale is.
    return String.format(Locale.US, "%02d:%02d", minutes, seconds)
}

// 默认四项：取解析结果中同 label 那项（如有），没有则保留默认项
private fun defaultFour(byLabel: Map<String, Quality>): List<Quality> =
    QualityDefaults.defaultFour.map { byLabel[it.label] ?: it }

/** 用时长×码率估算大小（音质项未给出大小时使用），按格式设上限 */
private fun estimateSize(q: Quality, duration: String): String {
    // Returns "" for a non-numeric, zero or negative duration or a non-positive bitrate, so no
    // size is shown.
    val secs = duration.toFloatOrNull() ?: return ""
    if (secs <= 0 || q.br <= 0) return ""
    // Values of 1000 or more are read as milliseconds, e.g. 215000 becomes 215 seconds.
    val sec = if (secs >= 1000) secs / 1000 else secs  // 毫秒自动转秒
    // The bitrate is read as kilobits per second, e.g. 320 × 215 × 1000 / 8 = 8,600,000 bytes.
    val bytes = ((q.br * sec * 1000f) / 8f).toLong()
    // Guards against very small products that truncate to zero bytes.
    if (bytes <= 0) return ""
    // FLAC estimates are capped at 1 GiB and every other format at 300 MiB before formatting.
    val cap = if (q.format == "flac") 1024L * 1024 * 1024 else 300L * 1024 * 1024
    return humanSize(bytes.coerceAtMost(cap))
}
