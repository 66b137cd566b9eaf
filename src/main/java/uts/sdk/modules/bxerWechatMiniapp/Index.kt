/*
 * Launches a WeChat mini program from a UTS plugin call. Checks run in turn: app context,
 * non-empty ID, user name and path, a type from 0 to 2, WeChat installed, then a supported WeChat
 * version. The first check that fails calls options.fail with a message and stops. Otherwise a
 * WXLaunchMiniProgram request is sent and options.success runs. The app ID is saved before the
 * WeChat checks, so WXEntryActivity can rebuild its API when WeChat calls back.
 */
package uts.sdk.modules.bxerWechatMiniapp

import android.content.Context
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo

/**
 * Wraps a message and optional code into a LaunchWechatMiniProgramFail; every caller here passes
 * null as the code.
 */
val fail: (LaunchWechatMiniProgramOptions, String, Number?) -> Unit = { options, errMsg, errCode ->
	options.fail(
		LaunchWechatMiniProgramFail(
			errMsg = errMsg,
			errCode = errCode
		)
	)
}

val PREFS_NAME: String = "bxer_wechat_miniapp"
val PREFS_APP_ID_KEY: String = "forward_app_id"

val launchWechatMiniProgram: (LaunchWechatMiniProgramOptions) -> Unit = launchWechatMiniProgram@{ options ->
	val context = UTSAndroid.getAppContext()
	if (context == null) {
		fail(options, "无法获取 Android 应用上下文", null)
		return@launchWechatMiniProgram
	}

	if (options.appId.isEmpty() || options.userName.isEmpty() || options.path.isEmpty()) {
		fail(options, "微信小程序参数不完整", null)
		return@launchWechatMiniProgram
	}

	// Fractions inside the range pass, e.g. 1.5 is accepted and then becomes 1 through toInt()
	// below.
	if (options.miniProgramType < 0 || options.miniProgramType > 2) {
		fail(options, "微信小程序版本参数无效", null)
		return@launchWechatMiniProgram
	}

	val wxApi: IWXAPI = WXAPIFactory.createWXAPI(context, options.appId, true)
	wxApi.registerApp(options.appId)
	// The name and key must match what WXEntryActivity reads; apply saves asynchronously.
	context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
		.edit()
		.putString(PREFS_APP_ID_KEY, options.appId)
		.apply()

	if (!wxApi.isWXAppInstalled()) {
		fail(options, "无法打开微信，请确认已安装微信", null)
		return@launchWechatMiniProgram
	}

	// Minimum WeChat SDK level that can launch mini programs
	if (wxApi.getWXAppSupportAPI() < Build.MINIPROGRAM_SUPPORTED_SDK_INT) {
		fail(options, "当前微信版本不支持打开小程序，请升级微信", null)
		return@launchWechatMiniProgram
	}

	val req = WXLaunchMiniProgram.Req()
	req.userName = options.userName
	req.path = options.path
	req.miniprogramType = options.miniProgramType.toInt()

	// Success means only that sendReq returned true; the mini program's reply arrives later in
	// WXEntryActivity.
	if (!wxApi.sendReq(req)) {
		fail(options, "微信收银台唤起失败", null)
		return@launchWechatMiniProgram
	}

	options.success()
}

fun launchWechatMiniProgramByJs(options: LaunchWechatMiniProgramOptionsJSONObject) {
	launchWechatMiniProgram(
		LaunchWechatMiniProgramOptions(
			appId = options.appId,
			universalLink = options.universalLink,
			userName = options.userName,
			path = options.path,
			miniProgramType = options.miniProgramType,
			success = { options.success.invoke() },
			fail = { res: LaunchWechatMiniProgramFail -> options.fail.invoke(res) }
		)
	)
}
