/*
 * Carries a step-count query with no time fields; the strategy and all three callbacks default to
 * null.
 */
package uts.sdk.modules.hansStepCounter

import io.dcloud.uts.UTSObject

open class GetTodayStepCountOptions (
    var strategy:String? = null,
    var success:((result: StepCountResult)->Unit)? = null,
    var fail:((error: StepCounterFail)->Unit)? = null,
    var complete:((result:Any)->Unit)? = null
) : UTSObject() {
}
