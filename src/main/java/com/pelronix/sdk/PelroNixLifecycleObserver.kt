/*
 * Hooks that run before a session is replaced and after a new one is ready.
 */
package com.pelronix.sdk

interface PelroNixLifecycleObserver {
    /**
     * SDK 必须先执行完所有观察者的释放 completion，再安全替换会话。
     */
    fun beforeSessionEnd(reason: String, completion: () -> Unit)

    fun sessionReady(json: String) = Unit
}
