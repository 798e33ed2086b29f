package uts.sdk.modules.hansStepCounter

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** 统一查询、单次推送和持续更新返回的步数数据结构。 */
open class StepCountResult(
	/** 时间窗口内的总步数。 */
	@JsonNotNull var steps: Number,
	/** 统计窗口开始时间的毫秒时间戳。 */
	@JsonNotNull var startTime: Number,
	/** 统计窗口结束时间的毫秒时间戳。 */
	@JsonNotNull var endTime: Number,
	/** 实际返回结果的平台。 */
	@JsonNotNull var platform: StepCountPlatform,
	/** 结果来源，用于区分最终数据、单次实时推送或持续更新事件。 */
	@JsonNotNull var source: StepCountSource,
	/** 实际解析使用的平台引擎。 */
	@JsonNotNull var resolvedEngine: StepCountResolvedEngine,
	/** 最初传入的 strategy；未传时为 null。 */
	var requestedStrategy: StepCountStrategy? = null,
	/** 行走距离。 */
	var distance: Number? = null,
	/** 上楼层数。 */
	var floorsAscended: Number? = null,
	/** 下楼层数。 */
	var floorsDescended: Number? = null,
	/** 当前连续计数起点时间；用于说明本次累计步数从何时开始。 */
	var trackedFromTime: Number? = null,
	/** 本次步数是否可视为当日完整累计值。 */
	@JsonNotNull var isAccurate: Boolean = false,
	/** 额外上下文说明。 */
	var note: String? = null
) : UTSObject()
