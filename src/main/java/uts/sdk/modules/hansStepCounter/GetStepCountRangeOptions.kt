/*
 * Carries a step-count range query: required start and end times, an optional strategy, and
 * optional success, fail and complete callbacks.
 */
package uts.sdk.modules.hansStepCounter

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GetStepCountRangeOptions (
    @JsonNotNull
    var startTime:Number,
    @JsonNotNull
    var endTime:Number,
    var strategy:String? = null,
    var success:((result: StepCountResult)->Unit)? = null,
    var fail:((error: StepCounterFail)->Unit)? = null,
    var complete:((result:Any)->Unit)? = null
) : UTSObject() {
}
