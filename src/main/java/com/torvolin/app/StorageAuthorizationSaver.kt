/*
 * Saves storage authorization as true in settings; as a suspend coroutine body, the write runs in
 * whichever scope launches it.
 */
package com.torvolin.app

import kotlinx.coroutines.CoroutineScope

/** 存储权限请求结果处理中执行的块：把存储已授权保存为 true。 */
internal class StorageAuthorizationSaver(private val container: AppContainer) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        container.settingsRepo.setStorageAuthorized(true)
    }
}
