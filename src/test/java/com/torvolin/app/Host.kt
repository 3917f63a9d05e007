package com.torvolin.app

import com.torvolin.stub.MusicStub

/** The host's set-up for tests and the start: the music stand-in, and the app pointed at it. */
object Host {
    val origin: String by lazy { "http://127.0.0.1:${MusicStub.start().address.port}" }

    fun start() {
        System.setProperty("torvolin.music.origin", origin)
    }
}
