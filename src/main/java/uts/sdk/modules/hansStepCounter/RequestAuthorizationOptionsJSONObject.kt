package uts.sdk.modules.hansStepCounter

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/** requestAuthorization 参数类型。 */
open class RequestAuthorizationOptionsJSONObject : UTSJSONObject() {
    /** 期望平台策略。 */
    var strategy: StepCountStrategy? = null
    /** 请求成功后的回调。 */
    var success: UTSCallback? = null
    /** 请求失败后的回调。 */
    var fail: UTSCallback? = null
    /** 请求结束后的回调。 */
    var complete: UTSCallback? = null
}
