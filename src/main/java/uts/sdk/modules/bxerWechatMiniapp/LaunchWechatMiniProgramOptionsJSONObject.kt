/*
 * Untyped JSON-object form of the options, filled from JavaScript; launchWechatMiniProgramByJs
 * copies each field across and wraps both UTSCallback fields as Kotlin callbacks.
 */
package uts.sdk.modules.bxerWechatMiniapp

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class LaunchWechatMiniProgramOptionsJSONObject : UTSJSONObject() {
    open lateinit var appId: String
    
    open lateinit var universalLink: String
    
    open lateinit var userName: String
    
    open lateinit var path: String
    
    open lateinit var miniProgramType: Number
    
    open lateinit var success: UTSCallback
    
    open lateinit var fail: UTSCallback
    
}
