package com.torvolin.app

import kotlinx.coroutines.CoroutineScope

/** 저장소 권한 요청 결과 처리에서 실행되는 블록: 저장소 승인 여부를 true로 저장한다. */
internal class StorageAuthorizationSaver(private val container: AppContainer) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only ever stores true; this block never writes a revoked state.
        container.settingsRepo.setStorageAuthorized(true)
    }
}
