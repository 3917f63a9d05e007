/*
 * Renders a scrolling settings page whose controls read each preference from flows on the settings
 * repository and write changes back through suspend setters launched in a scope tied to this
 * composition. Every dropdown, switch and status text shows what its flow emits, so a change
 * appears only after the repository emits the new value. Until the first emission, each control
 * shows the initial value passed to collectAsState. The storage button picks a permission route by
 * API level and reports success through a callback that records storage as authorized. The log and
 * about rows appear only when their callbacks are supplied.
 */
package com.torvolin.app.ui.screen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvolin.app.App
import com.torvolin.app.data.local.NamingRule
import com.torvolin.app.data.local.SettingsRepo
import com.torvolin.app.data.local.ThemeMode
import com.torvolin.app.data.local.TransitionStyle
import com.torvolin.app.ui.component.LegacyTopBar
import com.torvolin.app.ui.theme.onSurfaceVariant
import com.torvolin.app.util.LogStore
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenLog: (() -> Unit)? = null,
    onOpenAbout: (() -> Unit)? = null,
) {
    val context      = LocalContext.current
    // The cast throws ClassCastException unless the application object is App, so this screen
    // works only inside that application.
    val app          = context.applicationContext as App
    val repo         = app.container.settingsRepo
    // This scope is cancelled when SettingsScreen leaves composition, so a write launched from
    // here runs only while the screen is shown.
    val scope        = rememberCoroutineScope()

    // Each initial value is what the matching control shows before the repository emits for the
    // first time.
    val theme        by repo.themeFlow.collectAsState(initial = ThemeMode.SYSTEM)
    val namingStyle  by repo.namingFlow.collectAsState(initial = NamingRule.NAME_ARTIST)
    val savedPath    by repo.downloadPathFlow.collectAsState(initial = SettingsRepo.DEFAULT_BASE_PATH)
    // Starting at false means the status line reads unauthorized and uses the error colour until
    // the stored flag arrives.
    val isAuthorized by repo.storageAuthorizedFlow.collectAsState(initial = false)
    val autoFillMeta by repo.autoFillMetaFlow.collectAsState(initial = false)
    val lyricSidecar by repo.lyricLrcSidecarFlow.collectAsState(initial = false)
    val transStyle   by repo.transitionStyleFlow.collectAsState(initial = TransitionStyle.SLIDE_LR)

    // Seeded again whenever savedPath changes, so the stored path replaces the "/sdcard/fan-music"
    // default once the flow emits. Edits stay local to this field and reach the repo only through
    // the save button.
    var pathInput by remember(savedPath) { mutableStateOf(savedPath) }

    Column(modifier = Modifier.fillMaxSize()) {
        LegacyTopBar(title = "设置", onBack = onBack)

        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
        ) {
            // 主题
            SectionLabel("主题")
            // The dropdown matches the selected value against each item's value, and a pick only
            // launches setTheme. The displayed label changes once themeFlow emits the new mode.
            DropdownSetting(
                items = listOf(DropdownItem("跟随系统", ThemeMode.SYSTEM), DropdownItem("浅色模式", ThemeMode.LIGHT), DropdownItem("深色模式", ThemeMode.DARK)),
                selected = theme,
                onSelect = { scope.launch { repo.setTheme(it) } },
            )

            Spacer(Modifier.height(16.dp))

            // 文件命名
            SectionLabel("文件命名方式")
            DropdownSetting(
                items = listOf(DropdownItem("歌名 - 作者", NamingRule.NAME_ARTIST), DropdownItem("作者 - 歌名", NamingRule.ARTIST_NAME), DropdownItem("仅歌名", NamingRule.NAME_ONLY)),
                selected = namingStyle,
                onSelect = { scope.launch { repo.setNaming(it) } },
            )

            Spacer(Modifier.height(16.dp))

            // 下载路径
            SectionLabel("下载路径")
            // Typing changes only pathInput. Nothing is stored until the save button below is
            // pressed.
            OutlinedTextField(
                value = pathInput,
                onValueChange = { pathInput = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Spacer(Modifier.height(6.dp))
            // The text is passed as typed, with no trimming or check here. When downloadPathFlow
            // then emits, the remember key changes and the field is seeded again from the stored
            // value.
            OutlinedButton(
                onClick = { scope.launch { repo.setDownloadPath(pathInput) } },
            ) {
                Text("保存路径")
            }

            Spacer(Modifier.height(16.dp))

            // 页面切换动画
            SectionLabel("页面切换动画")
            // This uses the same flow-driven pattern as the theme dropdown. The list order sets
            // the menu order only; selection is matched by value.
            DropdownSetting(
                items = listOf(
                    DropdownItem("覆盖滑动", TransitionStyle.SLIDE_COVER),
                    DropdownItem("平行滑动", TransitionStyle.SLIDE_LR),
                    DropdownItem("滑动淡入", TransitionStyle.SLIDE_FADE),
                    DropdownItem("淡入淡出", TransitionStyle.FADE),
                    DropdownItem("底部滑入", TransitionStyle.SLIDE_UP),
                    DropdownItem("缩放淡入", TransitionStyle.ZOOM),
                ),
                selected = transStyle,
                onSelect = { scope.launch { repo.setTransitionStyle(it) } },
            )

            Spacer(Modifier.height(16.dp))

            // 自动填充元信息开关
            SectionLabel("自动填充元信息")
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "下载时自动搜索并填入第一个匹配，可再手动更换",
                    Modifier.weight(1f), color = MaterialTheme.colors.onSurfaceVariant, fontSize = 14.sp,
                )
                // checked comes from the flow, not from local state, so the switch flips only
                // after the repository emits the toggled value.
                Switch(checked = autoFillMeta, onCheckedChange = { scope.launch { repo.setAutoFillMeta(it) } })
            }

            Spacer(Modifier.height(16.dp))

            // 歌词 .lrc sidecar 开关
            SectionLabel("歌词")
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "下载时同时生成同名 .lrc 文件\n（内联歌词始终写入歌曲文件，此开关仅额外生成旁路 .lrc 给第三方播放器用）",
                    Modifier.weight(1f), color = MaterialTheme.colors.onSurfaceVariant, fontSize = 14.sp,
                )
                // This toggle works the same way as the auto-fill switch: it writes through
                // setLyricLrcSidecar and redraws from lyricLrcSidecarFlow.
                Switch(checked = lyricSidecar, onCheckedChange = { scope.launch { repo.setLyricLrcSidecar(it) } })
            }

            Spacer(Modifier.height(16.dp))

            // 存储权限
            SectionLabel("存储权限")
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The text and colour follow the stored flag, not a live permission check. Code on
                // this screen only ever writes true, so revoking access in system settings does
                // not change this line from here.
                Text(
                    if (isAuthorized) "存储权限：已授权" else "存储权限：未授权",
                    Modifier.weight(1f),
                    color = if (isAuthorized) MaterialTheme.colors.primary else MaterialTheme.colors.error,
                )
                StorageAuthButton(onAuthorized = { scope.launch { repo.setStorageAuthorized(true) } })
            }

            Spacer(Modifier.height(16.dp))

            // 更多
            SectionLabel("更多")
            // The spacer is added only together with the log row, so no gap is left when that row
            // is hidden.
            if (onOpenLog   != null) { NavRow("日志", onClick = onOpenLog); Spacer(Modifier.height(4.dp)) }
            if (onOpenAbout != null) NavRow("关于", onClick = onOpenAbout)
        }
    }
}

// ── 通用导航行 ──────────────────────────────────────────────────────────────
@Composable
private fun NavRow(label: String, onClick: () -> Unit) {
    // clip comes before clickable so the ripple stays inside the rounded corners. padding comes
    // after it so the whole padded area responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 15.sp)
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
            tint = MaterialTheme.colors.onSurfaceVariant,
        )
    }
}

@Composable
private fun DropdownSetting(
    items: List<DropdownItem>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    // Each DropdownSetting keeps its own expanded flag, so opening one menu does not affect the
    // others.
    var expanded by remember { mutableStateOf(false) }
    // If no item carries the selected value, the label is empty and the box shows only the arrow.
    // If two items share a value, the first one wins.
    val currentLabel = items.firstOrNull { it.value == selected }?.label ?: ""

    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(4.dp))
                .border(1.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                .clickable { expanded = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(currentLabel, modifier = Modifier.weight(1f), fontSize = 15.sp)
            Icon(Icons.Default.ArrowDropDown, null, tint = MaterialTheme.colors.onSurfaceVariant)
        }

        // Tapping outside the menu goes through onDismissRequest and only closes it. The stored
        // value is left unchanged.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.fillMaxWidth(0.9f),
        ) {
            items.forEach { item ->
                DropdownMenuItem(onClick = { onSelect(item.value); expanded = false }) {
                    Text(
                        item.label,
                        fontWeight = if (item.value == selected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

@Composable
private fun StorageAuthButton(onAuthorized: () -> Unit) {
    // context is captured here so that recordIfGranted and the button's intent both use the
    // screen's context.
    val context = LocalContext.current

    // Android 6–10：用 RequestPermission 申请写存储权限
    val legacyLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) onAuthorized() }

    // The settings page returns no grant result, so the permission is checked again on its
    // return and the result code is ignored.
    fun recordIfGranted() {
        if (isStorageGranted(context)) onAuthorized()
        else LogStore.log("Settings", "权限未授权")
    }

    // Android 11+：前往系统"管理所有文件"设置页，结果回调后验证
    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { recordIfGranted() }

    // The branch is chosen by SDK level. API 30 and up opens the all-files access page, API 23 to
    // 29 asks for WRITE_EXTERNAL_STORAGE at runtime, and below 23 it reports success at once,
    // since permissions there are granted at install.
    Button(onClick = {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                val intent = Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:${context.packageName}"),
                )
                // If the all-files settings page cannot be started, the permission is checked as
                // on its return.
                runCatching { settingsLauncher.launch(intent) }.onFailure { recordIfGranted() }
            }
            // This branch is reached only below API 30, because the R check comes first in the
            // when.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                legacyLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            else -> onAuthorized()
        }
    }) { Text("授权") }
}

/**
 * On API 30 and up, the result is whether the app is the external storage manager, and any
 * exception there counts as not granted. Below 30, it compares the WRITE_EXTERNAL_STORAGE check
 * against PERMISSION_GRANTED.
 */
private fun isStorageGranted(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        try { Environment.isExternalStorageManager() } catch (e: Exception) { false }
    } else {
        context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

/**
 * Draws a small bold heading in the primary colour above each group of settings, with 4dp of
 * vertical padding.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(vertical = 4.dp),
        color = MaterialTheme.colors.primary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}
