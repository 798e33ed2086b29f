/*
 * Holds the range-query arguments as a JSON object, with callbacks stored as untyped UTSCallback
 * values.
 */
package uts.sdk.modules.hansStepCounter

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GetStepCountRangeOptionsJSONObject : UTSJSONObject() {
    /**
     * Reading startTime or endTime before it is set throws UninitializedPropertyAccessException.
     */
    open lateinit var startTime: Number
    open lateinit var endTime: Number
    open var strategy: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
