package com.torvolin.app.data.remote

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * 全应用共用的一个 OkHttpClient（各音源、下载、封面）。
 *
 * 系统属性 torvolin.music.origin（如 http://127.0.0.1:8080）设了时，每个请求都改发到这个本地
 * 源（stubs/ 里的替身服务器），原主机名留在 Host 头里，替身据此分辨音源；没设时照代码写的地址发。
 * 属性在每次请求时读取。
 */
object Network {
    private const val ORIGIN_PROPERTY = "torvolin.music.origin"

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request()
            val origin = System.getProperty(ORIGIN_PROPERTY)?.trim()?.toHttpUrlOrNull()
            if (origin == null) {
                chain.proceed(request)
            } else {
                val url = request.url.newBuilder()
                    .scheme(origin.scheme).host(origin.host).port(origin.port).build()
                chain.proceed(request.newBuilder().url(url).header("Host", request.url.host).build())
            }
        }
        .build()
}
