// Stand-in for the uni-app runtime (io.dcloud.uts): the script layer's types that the plug-ins use.
package io.dcloud.uts

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * UTSPromise runs its executor at once and settles a CompletableDeferred; a rejection reason that
 * is not a Throwable becomes a UTSError.
 */
open class UTSObject

open class UTSJSONObject : UTSObject()

annotation class JsonNotNull

/** A script function. */
abstract class UTSCallback {
	abstract fun invoke(vararg args: Any?): Any?
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

open class UTSError(message: String) : Exception(message)

open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	internal val settled = CompletableDeferred<T>()

	init {
		val reject = { reason: Any? -> settled.completeExceptionally(reason as? Throwable ?: UTSError(reason.toString())); Unit }
		try {
			executor({ settled.complete(it) }, reject)
		} catch (error: Throwable) {
			reject(error)
		}
	}
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = settled

object console {
	fun warn(vararg args: Any?) {
		Log.w("console", args.joinToString(" "))
	}
}
