package uts.sdk.modules.hansStepCounter

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/** startStepCountUpdates 参数类型。 */
open class StartStepCountUpdatesOptionsJSONObject : UTSJSONObject() {
    /** 期望平台策略。 */
    var strategy: StepCountStrategy? = null
    /** 是否在注册完成后立即推送一次当前快照。 */
    var emitCurrent: Boolean? = null
    /** Android 持续统计前台通知样式。 */
    var notificationStyle: String? = null
    /** 步数发生变化时触发的回调。 */
    lateinit var onChange: UTSCallback
    /** 持续更新错误回调。 */
    var fail: UTSCallback? = null
}
