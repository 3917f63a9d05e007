package com.torvolin.app

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import com.torvolin.stub.MusicStub
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.nio.ByteBuffer

/**
 * The host's set-up for tests and the start: the music stand-in, and the app pointed at it.
 * Robolectric has no audio decoders of its own, so the host lists one MP3 decoder that turns each
 * MPEG-1 Layer III frame (the stand-in's streams) into 1152 samples of 16-bit silence. Robolectric
 * clears its codecs after each test, so start() runs per test, before the player needs them.
 */
object Host {
    val origin: String by lazy { "http://127.0.0.1:${MusicStub.start().address.port}" }

    private const val MP3_DECODER = "host.mp3.decoder"

    fun start() {
        System.setProperty("torvolin.music.origin", origin)
        ShadowMediaCodecList.reset()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(MP3_DECODER).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2)).build(),
            ).build(),
        )
        ShadowMediaCodec.addDecoder(MP3_DECODER, ShadowMediaCodec.CodecConfig(8192, 8192, Mp3Silence()))
    }

    private class Mp3Silence : ShadowMediaCodec.CodecConfig.Codec {
        private var frameBytes = 1152 * 2

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            frameBytes = 1152 * 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (!input.hasRemaining()) return
            input.position(input.limit())
            output.put(ByteArray(frameBytes))
        }
    }
}
