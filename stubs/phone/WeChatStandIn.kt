// Stand-in for the WeChat app on the phone, under Robolectric (test scope): it installs
// com.tencent.mm as the WeChat SDK checks it, takes the SDK's mini program launches through
// WeChat's provider, and calls the app back as WeChat does, through the SDK's MMessageActV2.
package phone

import android.content.*
import android.content.pm.*
import android.net.Uri
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class WeChatStandIn : ContentProvider() {
	data class Launch(val appId: String, val userName: String, val path: String, val type: Int)

	val launches = mutableListOf<Launch>()

	override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Nothing? {
		if (uri.lastPathSegment == "launchWXMiniprogram" && args != null) launches.add(Launch(args[0], args[1], args[2], args[3].toInt()))
		return null
	}

	/** WeChat's answer to the last launch, sent to the app's .wxapi.WXEntryActivity. */
	fun returnToApp(app: Context) {
		val resp = WXLaunchMiniProgram.Resp().apply { extMsg = launches.last().path }
		val args = MMessageActV2.Args().apply { targetPkgName = app.packageName; bundle = Bundle() }
		resp.toBundle(args.bundle)
		args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
		MMessageActV2.send(object : ContextWrapper(app) { override fun getPackageName() = PACKAGE }, args)
	}

	override fun onCreate() = true
	override fun getType(uri: Uri): String? = null
	override fun insert(uri: Uri, values: ContentValues?): Uri? = null
	override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
	override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

	companion object {
		const val PACKAGE = "com.tencent.mm"

		/** Puts WeChat on the phone, reporting the given open SDK API level. */
		fun install(apiLevel: Int): WeChatStandIn {
			val info = PackageInfo().apply { packageName = PACKAGE; applicationInfo = ApplicationInfo() }
			info.signatures = arrayOf(Signature(File("stubs/phone/wechat.der").readBytes()))
			info.applicationInfo!!.apply { packageName = PACKAGE; metaData = Bundle() }.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", apiLevel)
			shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
			return Robolectric.buildContentProvider(WeChatStandIn::class.java).create("com.tencent.mm.sdk.comm.provider").get()
		}
	}
}
