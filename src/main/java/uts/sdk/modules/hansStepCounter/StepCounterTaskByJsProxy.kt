/*
 * Wraps a StepCounterTask so script callers can stop it through stopByJs.
 */
package uts.sdk.modules.hansStepCounter

open class StepCounterTaskByJsProxy(ins : StepCounterTask) {
	lateinit var __instance : StepCounterTask

	init {
		__instance = ins
	}

	open fun stopByJs() : Unit {
		__instance.stop()
	}
}
