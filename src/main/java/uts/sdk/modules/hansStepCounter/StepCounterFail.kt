package uts.sdk.modules.hansStepCounter

import io.dcloud.uniapp.IUniError

/**
 * * 参数失败回调函数
 */
interface StepCounterFail: IUniError {
	/**
	 * 自定义错误信息
	 */
	override var errCode: Number
}
