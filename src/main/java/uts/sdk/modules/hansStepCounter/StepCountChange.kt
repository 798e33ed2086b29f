package uts.sdk.modules.hansStepCounter

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** 步数持续更新事件的数据结构。 */
open class StepCountChange(
	/** 自更新开始以来累计的总步数。 */
	@JsonNotNull var totalSteps: Number,
	/** 最新一次变更带来的步数增量。 */
	@JsonNotNull var deltaSteps: Number,
	/** 变更事件生成时的毫秒时间戳。 */
	@JsonNotNull var timestamp: Number,
	/** 事件生成时使用的平台。 */
	@JsonNotNull var platform: StepCountPlatform,
	/** 事件的具体来源。 */
	@JsonNotNull var source: StepCountSource,
	/** 实际解析使用的平台引擎。 */
	@JsonNotNull var resolvedEngine: StepCountResolvedEngine,
	/** 最初传入的 strategy；未传时为 null。 */
	var requestedStrategy: StepCountStrategy? = null,
	/** 当前统计起点时间；用于说明 totalSteps 的连续计数从何时开始。 */
	var trackedFromTime: Number? = null,
	/** 本次累计步数是否可视为准确结果。 */
	@JsonNotNull var isAccurate: Boolean = false,
	/** 额外说明信息。 */
	var note: String? = null
) : UTSObject()
