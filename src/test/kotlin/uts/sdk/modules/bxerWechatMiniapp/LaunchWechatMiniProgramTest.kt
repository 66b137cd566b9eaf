package uts.sdk.modules.bxerWechatMiniapp

import android.content.Intent.*
import com.galnomex.app.wxapi.WXEntryActivity
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import phone.WeChatStandIn

@RunWith(RobolectricTestRunner::class)
class LaunchWechatMiniProgramTest {
	private val app = RuntimeEnvironment.getApplication()

	/** Returns "success" or the fail message. */
	private fun launch(path: String = "pages/order?id=7", type: Number = 2): String? {
		// Stays null if neither callback runs before launchWechatMiniProgramByJs returns.
		var outcome: String? = null
		launchWechatMiniProgramByJs(LaunchWechatMiniProgramOptionsJSONObject().also {
			it.appId = "wx5e1f0a"
			it.universalLink = ""
			it.userName = "gh_3c884a361561"
			it.path = path
			it.miniProgramType = type
			it.success = object : UTSCallback() { override fun invoke(vararg args: Any?) { outcome = "success" } }
			it.fail = object : UTSCallback() { override fun invoke(vararg args: Any?) { outcome = (args[0] as LaunchWechatMiniProgramFail).errMsg } }
		})
		return outcome
	}

	@Test
	fun launchesTheMiniProgramInWeChat() {
		buildActivity(HostActivity::class.java).setup()
		val weChat = WeChatStandIn.install(620756993)
		assertEquals("success", launch())
		assertEquals(WeChatStandIn.Launch("wx5e1f0a", "gh_3c884a361561", "pages/order?id=7", 2), weChat.launches.single())
		assertEquals("wx5e1f0a", app.getSharedPreferences("bxer_wechat_miniapp", 0).getString("forward_app_id", null))
	}

	@Test
	fun weChatsCallbackBringsTheAppBack() {
		buildActivity(HostActivity::class.java).setup()
		val weChat = WeChatStandIn.install(620756993)
		launch()
		// Clears earlier starts so that nextStartedActivity is the intent WeChat's reply sends to
		// WXEntryActivity.
		shadowOf(app).clearNextStartedActivities()
		weChat.returnToApp(app)
		val entry = buildActivity(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
		val started = shadowOf(entry).nextStartedActivity
		assertEquals(HostActivity::class.java.name, started.component!!.className)
		val flags = FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP
		// Only these three flags are compared; any other flags on the intent are allowed.
		assertEquals(flags, started.flags and flags)
		assertTrue(entry.isFinishing)
	}

	@Test
	fun failsWithItsOwnMessage() {
		// Destroying the host leaves UTSAndroid with no activity, so the context check fails
		// before any parameter is looked at.
		buildActivity(HostActivity::class.java).setup().destroy()
		assertEquals("无法获取 Android 应用上下文", launch())
		buildActivity(HostActivity::class.java).setup()
		assertEquals("微信小程序参数不完整", launch(path = ""))
		assertEquals("微信小程序版本参数无效", launch(type = -1))
		assertEquals("微信小程序版本参数无效", launch(type = 3))
		// Every parameter is valid here, but no WeChat has been installed in this test.
		assertEquals("无法打开微信，请确认已安装微信", launch())
		WeChatStandIn.install(620756992)
		assertEquals("当前微信版本不支持打开小程序，请升级微信", launch())
	}

	@Test
	fun wxEntryWithoutASavedAppIdFinishesAtOnce() {
		val entry = buildActivity(WXEntryActivity::class.java).create().get()
		assertTrue(entry.isFinishing)
		assertNull(shadowOf(entry).nextStartedActivity)
	}
}
