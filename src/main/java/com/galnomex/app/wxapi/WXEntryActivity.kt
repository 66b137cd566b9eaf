/*
 * Receives WeChat OpenSDK callbacks. It reads the app ID that launchWechatMiniProgram saved in
 * private shared preferences and passes each incoming intent to the SDK. On any request or
 * response, it brings the host app's launch activity forward and finishes itself.
 */
package com.galnomex.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信 OpenSDK 依约使用的回调 Activity。
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
	private lateinit var api: IWXAPI

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
		val appId = prefs.getString(PREFS_APP_ID_KEY, null)
		// With no saved app ID there is no API to route the intent through, so the activity simply
		// closes.
		if (appId.isNullOrEmpty()) {
			finish()
			return
		}

		api = WXAPIFactory.createWXAPI(this, appId, true)
		api.handleIntent(intent, this)
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// setIntent keeps getIntent pointing at the newest callback when this activity is reused
		// rather than recreated.
		setIntent(intent)
		api.handleIntent(intent, this)
	}

	override fun onReq(req: BaseReq?) {
		returnToHostApp()
	}

	override fun onResp(resp: BaseResp?) {
		if (resp?.type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
			returnToHostApp()
			return
		}
		returnToHostApp()
	}

	private fun returnToHostApp() {
		val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
		if (launchIntent != null) {
			// CLEAR_TOP drops activities above an existing launch activity, and SINGLE_TOP reuses
			// that activity instead of stacking a copy.
			launchIntent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK or
					Intent.FLAG_ACTIVITY_CLEAR_TOP or
					Intent.FLAG_ACTIVITY_SINGLE_TOP
			)
			startActivity(launchIntent)
		}
		finish()
	}

	private companion object {
		private const val PREFS_NAME = "bxer_wechat_miniapp"
		private const val PREFS_APP_ID_KEY = "forward_app_id"
	}
}
