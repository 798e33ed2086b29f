package uts.sdk.modules.hansStepCounter

import io.dcloud.uniapp.UniError

open class StepCounterFailImpl(
	errCode: Number,
	message: String? = null,
) : UniError(), StepCounterFail {
	/**
	 * Assigned in init from the constructor argument, so it is always set once construction
	 * finishes.
	 */
	override lateinit var errCode: Number

	init {
		this.errSubject = UniErrorSubject
		this.errCode = errCode
		// An empty override falls back to the message registered for the code
		this.errMsg = if (message.isNullOrEmpty()) (StepCounterErrors[errCode] ?: "") else message
	}
}
