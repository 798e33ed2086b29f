/*
 * JSON-object form of that query: every field is optional, and the callbacks are untyped
 * UTSCallback values.
 */
package uts.sdk.modules.hansStepCounter

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GetTodayStepCountOptionsJSONObject : UTSJSONObject() {
    open var strategy: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
