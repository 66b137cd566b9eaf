/*
 * Typed arguments for launchWechatMiniProgram: app ID, universal link, mini program user name,
 * path, type (accepted only from 0 to 2), plus success and fail callbacks.
 */
package uts.sdk.modules.bxerWechatMiniapp

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LaunchWechatMiniProgramOptions (
    @JsonNotNull
    var appId: String
    ,
    @JsonNotNull
    var universalLink: String
    ,
    @JsonNotNull
    var userName: String
    ,
    @JsonNotNull
    var path: String
    ,
    @JsonNotNull
    var miniProgramType: Number
    ,
    var success: () -> Unit
    ,
    var fail: (res: LaunchWechatMiniProgramFail) -> Unit
    ,
) : UTSObject()
