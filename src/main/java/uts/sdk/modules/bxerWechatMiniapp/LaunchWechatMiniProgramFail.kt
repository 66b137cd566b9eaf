/*
 * Error payload given to the fail callback: required message, optional numeric code.
 */
package uts.sdk.modules.bxerWechatMiniapp

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LaunchWechatMiniProgramFail (
    @JsonNotNull
    var errMsg: String
    ,
    var errCode: Number? = null
    ,
) : UTSObject()
