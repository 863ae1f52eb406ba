/*
 * Stand-in for the uni-app runtime's types (io.dcloud.uts): UTSArray, _uA, UTSCallback,
 * UTSPromise with toDeferred, and console.
 */
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

open class UTSArray<E> : ArrayList<E>()

fun <E> _uA(vararg elements: E): UTSArray<E> = UTSArray<E>().apply { addAll(elements) }

/** A JS function handed to native code; fnJS caches the native wrapper built for it. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private val deferred = CompletableDeferred<T>()

    init {
        try {
            executor({ deferred.complete(it) }, { reject(it) })
        } catch (t: Throwable) {
            reject(t)
        }
    }

    private fun reject(reason: Any?) {
        deferred.completeExceptionally(reason as? Throwable ?: RuntimeException(reason.toString()))
    }

    internal fun asDeferred(): Deferred<T> = deferred

    companion object {
        fun <T> resolve(value: T): UTSPromise<T> = UTSPromise { res, _ -> res(value) }
    }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = asDeferred()

/** The runtime's console: lines go to standard output. */
object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}
