package uts.sdk.modules.hansStepCounter

import io.dcloud.uts.UTSObject

/** requestAuthorization 参数类型，保持结构化 UTS 兼容写法。 */
open class RequestAuthorizationOptions(
	/** 期望平台策略。 */
	var strategy: StepCountStrategy? = null,
	/** 请求成功后的回调。 */
	var success: ((StepCounterAuthorizationResult) -> Unit)? = null,
	/** 请求失败后的回调。 */
	var fail: ((StepCounterFail) -> Unit)? = null,
	/** 请求结束后的回调。 */
	var complete: ((Any) -> Unit)? = null
) : UTSObject()
