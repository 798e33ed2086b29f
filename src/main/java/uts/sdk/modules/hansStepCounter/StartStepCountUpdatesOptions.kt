package uts.sdk.modules.hansStepCounter

import io.dcloud.uts.UTSObject

/** startStepCountUpdates 参数类型，保持结构化 UTS 兼容写法。 */
open class StartStepCountUpdatesOptions(
	/** 期望平台策略。 */
	var strategy: StepCountStrategy? = null,
	/** 是否在注册完成后立即推送一次当前快照。 */
	var emitCurrent: Boolean? = null,
	/** Android 持续统计前台通知样式。 */
	var notificationStyle: String? = null,
	/** 步数发生变化时触发的回调。 */
	var onChange: (StepCountChange) -> Unit,
	/** 持续更新错误回调。 */
	var fail: ((StepCounterFail) -> Unit)? = null
) : UTSObject()
