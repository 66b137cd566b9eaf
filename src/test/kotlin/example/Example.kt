// The start: plays the uni-app script layer, printing each result (README: mvn -q test -Dtest=Example).
package example

import android.app.Activity.RESULT_OK
import android.content.Intent
import com.galnomex.app.wxapi.WXEntryActivity
import io.dcloud.uts.*
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import phone.*
import uts.sdk.modules.bxerWechatMiniapp.*
import uts.sdk.modules.contentFileExporter.*

@RunWith(RobolectricTestRunner::class)
class Example {
	// Any input can be overridden on the command line as a system property, such as -DappId=...;
	// otherwise the default given here is used.
	private fun arg(name: String, default: String): String = System.getProperty(name, default)

	@Test
	fun run() {
		// The host activity is set up first because the plug-ins take both the activity and the
		// app context from it. Without it they fail at once.
		val app = RuntimeEnvironment.getApplication()
		val host = buildActivity(HostActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
		val weChat = WeChatStandIn.install(620756993)
		// Documents created in the chosen tree end up as plain files in this temporary folder.
		val storage = FolderDocumentsProvider.register(createTempDirectory("Download").toFile())

		launchWechatMiniProgramByJs(LaunchWechatMiniProgramOptionsJSONObject().also {
			it.appId = arg("appId", "wx5e1f0a")
			it.universalLink = ""
			it.userName = arg("userName", "gh_3c884a361561")
			it.path = arg("path", "pages/index/index")
			it.miniProgramType = arg("type", "0").toDouble()
			it.success = object : UTSCallback() { override fun invoke(vararg args: Any?) = println("launch: success; WeChat received ${weChat.launches.last()}") }
			it.fail = object : UTSCallback() { override fun invoke(vararg args: Any?) = println("launch: fail, ${(args[0] as LaunchWechatMiniProgramFail).errMsg}") }
		})
		if (weChat.launches.isNotEmpty()) {
			shadowOf(app).clearNextStartedActivities()
			weChat.returnToApp(app)
			val entry = buildActivity(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
			println("WeChat called back: WXEntryActivity started ${shadowOf(entry).nextStartedActivity?.component?.className}, finishing: ${entry.isFinishing}")
		}

		// runBlocking returns once the picker has been started. The Deferred settles only when the
		// result below reaches the host.
		val chosen = runBlocking { chooseAndroidDirectoryByJs() }
		val picked = Intent().setData(storage.tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
		// Plays the user's pick: the picker intent gets RESULT_OK with read and write flags, and
		// chooseAndroidDirectory persists those flags.
		shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, RESULT_OK, picked)
		val directory = runBlocking { chosen.await() }
		println("chooseAndroidDirectory: $directory")

		val source = File.createTempFile("attachment", null).apply { writeText(arg("text", "Hello from the attachment")) }
		val fileName = arg("fileName", "hello.txt")
		println("exportAttachmentToAndroidDirectory: " + exportAttachmentToAndroidDirectoryByJs(source.path, directory, fileName, arg("mimeType", "text/plain")))
		// Reading the backing folder directly shows that the bytes reached the file itself.
		println("in the folder, $fileName: " + File(storage.folder, fileName).readText())
	}
}
