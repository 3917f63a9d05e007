/*
 * Keeps a foreground notification and a media session in step with the shared PlayerManager's
 * current track and play state, and turns notification buttons and media-button events back into
 * PlayerManager calls. onCreate creates the channel and session, goes foreground at once from
 * current snapshot values, then collects the combined current and isPlaying flows. A null track
 * removes the notification and stops the service; otherwise publish decodes artwork on IO and
 * returns to Main to update session metadata, playback state and the notification. Button taps
 * arrive as Intents in onStartCommand, and onDestroy releases the session and cancels the scope.
 */
package com.torvolin.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.torvolin.app.data.player.PlayQueueItem
import com.torvolin.app.data.player.PlayerManager
import com.torvolin.app.ui.component.decodeSampledToJpeg
import com.torvolin.app.util.LogStore

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine

/**
 * 前台播放服务。
 *
 * 有当前曲目时存活（[PlayerManager.current] 为空即自停）；播放真正在
 * 单例 [PlayerManager] 里，本服务是它的“通知栏代理”：
 * - 处于前台；
 * - 通知 + [MediaSessionCompat] 显示当前歌曲/封面/进度，提供暂停/上一首/下一首。
 *
 * 通知按钮通过发给本服务的 Intent 回传动作，再调用 [PlayerManager]。
 */
class PlaybackService : Service() {

    /**
     * SupervisorJob keeps a failing child launch, such as an artwork decode, from cancelling the
     * flow collector; Main is the default dispatcher, so collection and UI updates run on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Lives only between onCreate and onDestroy, so updateMediaSession and the MediaStyle token
     * both read it null-checked.
     */
    private var mediaSession: MediaSessionCompat? = null
    /** The latest publish; a newer state or the end of playback cancels it. */
    private var publishJob: Job? = null

    /**
     * Re-read from the container on every access; this needs the Application to be App.
     */
    private val manager get() = (application as App).container.playerManager

    /**
     * Started-only service: binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // Play, pause and stop map to togglePlayPause only when it leads to the asked state; stop
        // pauses.
        mediaSession = MediaSessionCompat(this, "torvolin").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() { if (!manager.isPlaying.value) manager.togglePlayPause() }
                override fun onPause() { if (manager.isPlaying.value) manager.togglePlayPause() }
                override fun onSkipToNext() = manager.next()
                override fun onSkipToPrevious() = manager.previous()
                override fun onStop() { if (manager.isPlaying.value) manager.togglePlayPause() }
                override fun onSeekTo(pos: Long) = manager.seekTo(pos)
            })
            setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS,
            )
            isActive = true
        }
        // Called before the flow delivers anything, using the current snapshot; with no current
        // track this shows the idle notification built by the item == null branch.
        startForeground(NOTIFICATION_ID, buildNotification(current, isPlaying))
        scope.launch {
            // Emits a new pair whenever either flow changes, so both a track change and a
            // play/pause change republish.
            combine(manager.current, manager.isPlaying) { cur, playing -> cur to playing }
                .collect { (cur, playing) ->
                    if (cur == null) {
                        publishJob?.cancel()
                        // STOP_FOREGROUND_REMOVE also takes the notification down before the
                        // service stops.
                        ServiceCompat.stopForeground(this@PlaybackService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    } else {
                        publish(cur, playing)
                    }
                }
        }
    }

    /** 封面在 IO 线程解码后，回主线程统一更新会话与通知。 */
    private fun publish(item: PlayQueueItem, playing: Boolean) {
        // Decoding runs off the main thread; withContext returns to Main for the session and
        // notification updates, unless a newer publish has cancelled this one.
        publishJob?.cancel()
        publishJob = scope.launch(Dispatchers.IO) {
            val art = loadArtwork(item)
            withContext(Dispatchers.Main) {
                updateMediaSession(item, playing, art)
                getSystemService(NotificationManager::class.java)
                    .notify(NOTIFICATION_ID, buildNotification(item, playing, art))
            }
        }
    }

    /**
     * 取当前封面的解码位图（后台线程）。优先用 [PlayerManager.coverBytes]；
     * 没有再读本地缓存 covers/<songId>.jpg。都取不到返回 null → 系统默认封面。
     */
    private fun loadArtwork(item: PlayQueueItem): Bitmap? {
        // 先采样重编码为 JPEG，再解码成位图。
        manager.coverBytes.value?.let { decodeSampledToJpeg(it) }?.let { jpeg ->
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        }
        // 没有内存中的封面字节时，读本地缓存的封面文件。
        val file = File(filesDir, "covers/${item.songId}.jpg")
        // An empty file is skipped; a decode that throws is caught and yields null.
        if (file.exists() && file.length() > 0) {
            return runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
        }
        // Only reached when neither source applies; the URL is cut to 120 characters to keep the
        // log line short.
        LogStore.log("Cover", "通知栏封面缺失 song=${item.songId} coverUrl=${item.coverUrl.take(120)}")
        return null
    }

    /**
     * With a null item it builds the idle notification without buttons; otherwise the full media
     * notification with three actions.
     */
    private fun buildNotification(
        item: PlayQueueItem?,
        playing: Boolean,
        art: Bitmap? = null,
    ): Notification {
        // Opens the app's launcher activity; if the package has no launch intent, the notification
        // gets no content intent.
        val contentIntent = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(
                this,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        if (item == null) {
            return NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notif_idle))
                .setWhen(0L)
                .setShowWhen(false)
                .setOngoing(playing)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(contentIntent)
                .build()
        }

        // Using name.hashCode() as the request code gives each action its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not merge the three buttons into one.
        fun action(name: String): PendingIntent {
            return PendingIntent.getService(
                this,
                name.hashCode(),
                Intent(this, PlaybackService::class.java).setAction(name),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        // 不显示时间 (when=0)；有曲目时通知常驻。
        // 上一首 / 暂停播放 / 下一首 + MediaStyle（系统按样式排布）。
        fun btn(icon: Int, label: String, name: String) =
            NotificationCompat.Action.Builder(icon, label, action(name)).build()

        // setOnlyAlertOnce keeps the frequent republishes silent; setShowActionsInCompactView(0,
        // 1, 2) indexes the addAction calls in order, so reordering them changes the compact view.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(item.title)
            .setContentText(item.artist.ifBlank { "未知歌手" })
            .setLargeIcon(art) // 封面已由 loadArtwork 解码
            .setWhen(0L)
            .setShowWhen(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(contentIntent)
            .addAction(btn(R.drawable.ic_action_skip_previous, "上一首", ACTION_PREVIOUS))
            .addAction(
                btn(
                    if (playing) R.drawable.ic_action_pause else R.drawable.ic_action_play,
                    if (playing) "暂停" else "播放",
                    ACTION_PLAY_PAUSE,
                ),
            )
            .addAction(btn(R.drawable.ic_action_skip_next, "下一首", ACTION_NEXT))
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession?.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2),
            )
            .build()
    }

    /**
     * Returns without effect once onDestroy has nulled the session.
     */
    private fun updateMediaSession(item: PlayQueueItem, playing: Boolean, art: Bitmap?) {
        val ms = mediaSession ?: return
        // Duration comes from the manager and is clamped, so e.g. -1 becomes 0.
        val md = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.artist.ifBlank { "未知歌手" })
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
            .putLong(
                MediaMetadataCompat.METADATA_KEY_DURATION,
                manager.durationMs.value.coerceAtLeast(0),
            )
        // Without decoded art the key is left out, so the system shows its default artwork.
        if (art != null) md.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art)
        ms.setMetadata(md.build())
        val state = if (playing) {
            PlaybackStateCompat.STATE_PLAYING
        } else {
            PlaybackStateCompat.STATE_PAUSED
        }
        // Position is a snapshot at publish time with speed 1f, and it is only refreshed when
        // publish runs again.
        ms.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SEEK_TO or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE,
                )
                .setState(state, manager.positionMs.value, 1f)
                .build(),
        )
    }

    /**
     * Intents with no known action, such as the one from start() or the null Intent after a sticky
     * restart, do nothing here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_NEXT -> manager.next()
            ACTION_PREVIOUS -> manager.previous()
            ACTION_PLAY_PAUSE -> manager.togglePlayPause()
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    /**
     * Swiping the app away stops the service only when paused; while playing it keeps running.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (!isPlaying) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * The session is deactivated and released first, then pending collection and decode jobs are
     * cancelled with the scope.
     */
    override fun onDestroy() {
        mediaSession?.isActive = false
        mediaSession?.release()
        mediaSession = null
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Channels exist only on O and above; IMPORTANCE_LOW keeps updates silent, and calling this on
     * every onCreate does not create a duplicate channel.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            val ch = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notif_channel),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = getString(R.string.notif_channel_desc)
                setShowBadge(false)
            }
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * These read the StateFlow values at call time, for startForeground and onTaskRemoved.
     */
    private val current get() = manager.current.value
    private val isPlaying get() = manager.isPlaying.value

    companion object {
        private const val CHANNEL_ID = "playback"
        /**
         * Shared by startForeground and notify, so every update replaces the foreground
         * notification.
         */
        private const val NOTIFICATION_ID = 1001

        /**
         * These strings are both Intent actions matched in onStartCommand and, via hashCode,
         * PendingIntent request codes.
         */
        private const val ACTION_NEXT = "com.torvolin.app.action.NEXT"
        private const val ACTION_PREVIOUS = "com.torvolin.app.action.PREVIOUS"
        private const val ACTION_PLAY_PAUSE = "com.torvolin.app.action.PLAY_PAUSE"

        /**
         * On O and above startForegroundService is required, which obliges onCreate to call
         * startForeground promptly.
         */
        fun start(context: Context) {
            val i = Intent(context, PlaybackService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i)
            } else {
                context.startService(i)
            }
        }
    }
}
