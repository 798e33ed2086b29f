// Stand-in for the uni-app x host runtime (io.dcloud.uts), which the app that loads this plug-in supplies.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

/** What the host hands the plug-in: its context, its activity, and its permission prompt. */
object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null

    /** The host calls this before any plug-in call. */
    fun attachHost(context: Context, activity: Activity) {
        appContext = context
        uniActivity = activity
    }

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean =
        permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Stands in for the host's prompt: the user's answer is the permission state it finds. A refusal
     * is final (doNotAskAgain) where Android would show no rationale for a permission.
     */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        granted: (Boolean, UTSArray<String>) -> Unit,
        denied: (Boolean, UTSArray<String>) -> Unit,
        showTips: Boolean
    ) {
        val missing = UTSArray<String>()
        permissions.filterTo(missing) { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            granted(true, permissions)
        } else {
            denied(missing.any { !activity.shouldShowRequestPermissionRationale(it) }, missing)
        }
    }

    fun `typeof`(value: Any?): String = when (value) {
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        else -> "object"
    }
}
