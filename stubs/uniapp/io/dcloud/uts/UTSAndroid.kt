// Stand-in for the uni-app runtime (io.dcloud.uts), shipped by its vendor only as AARs outside any
// registry: its host activity, the app's launcher, and the calls the plug-ins make on UTSAndroid.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

object UTSAndroid {
	internal var host: Activity? = null
	private val resultListeners = mutableListOf<(requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()

	fun getAppContext(): Context? = host?.applicationContext

	fun getUniActivity(): Activity? = host

	fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
		resultListeners.add(listener)
	}

	fun offAppActivityResult() {
		resultListeners.clear()
	}

	internal fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// A copy, since a listener may unregister itself while it is being called.
		resultListeners.toList().forEach { it(requestCode, resultCode, data) }
	}
}

/** The host's activity, the app's launcher. */
class HostActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		UTSAndroid.host = this
	}

	override fun onDestroy() {
		if (UTSAndroid.host === this) UTSAndroid.host = null
		super.onDestroy()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
	}
}
