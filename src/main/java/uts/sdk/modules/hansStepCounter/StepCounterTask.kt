package uts.sdk.modules.hansStepCounter

/**
 * * 步数统计任务引用
 */
interface StepCounterTask {
	/**
	 * * 停止步数更新并释放监听资源
	 */
	fun stop()
}
