/*
 * A task whose stop runs the optional stopFn, and does nothing when none is set.
 */
package uts.sdk.modules.hansStepCounter

open class StepCounterTaskImpl(
	stopFn: (() -> Unit)? = null
) : StepCounterTask {
	public var stopFn : (() -> Unit)? = stopFn

	override fun stop(): Unit {
		stopFn?.invoke()
	}
}
