/*
 * Both URL-opening and app-terminating calls report false without acting, and each ByJs variant
 * wraps its plain counterpart.
 */
package uts.sdk.modules.shashiOpenUrl

import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

fun shashiOpenExternalUrl(_url: String): UTSPromise<Boolean> {
    // 始终返回 false
    return UTSPromise.resolve(false)
}

suspend fun shashiOpenExternalUrlByJs(_url: String): Deferred<Boolean> {
    // Converts the already-resolved promise so coroutine callers can await the same false result.
    return shashiOpenExternalUrl(_url).toDeferred()
}

fun shashiTerminateApp(): Boolean {
    // 始终返回 false
    return false
}

fun shashiTerminateAppByJs(): Boolean {
    return shashiTerminateApp()
}
