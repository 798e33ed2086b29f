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
        notHeld(activity, permissions).isEmpty()

    private fun notHeld(activity: Activity, permissions: UTSArray<String>): UTSArray<String> =
        permissions.filterTo(UTSArray()) { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    /** A prompt that Android was asked to show, waiting for the host to hand on the user's answer. */
    private class PendingPrompt(
        val activity: Activity,
        val permissions: UTSArray<String>,
        val granted: (Boolean, UTSArray<String>) -> Unit,
        val denied: (Boolean, UTSArray<String>) -> Unit
    )

    private const val PERMISSION_REQUEST_CODE = 9011
    private var pendingPrompt: PendingPrompt? = null

    /**
     * Stands in for the host's prompt: what is already held is granted at once; otherwise Android is asked to
     * show its prompt, and the answer comes when the host hands it on to [onRequestPermissionsResult].
     */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        granted: (Boolean, UTSArray<String>) -> Unit,
        denied: (Boolean, UTSArray<String>) -> Unit,
        showTips: Boolean
    ) {
        val missing = notHeld(activity, permissions)
        if (missing.isEmpty()) {
            granted(true, permissions)
            return
        }
        pendingPrompt = PendingPrompt(activity, permissions, granted, denied)
        activity.requestPermissions(missing.toTypedArray(), PERMISSION_REQUEST_CODE)
    }

    /**
     * The host activity hands its plug-ins Android's answer to a prompt. All that was asked now held is a grant;
     * else a denial, final (doNotAskAgain) where the activity would show no rationale for a refused permission.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val prompt = pendingPrompt
        if (requestCode != PERMISSION_REQUEST_CODE || prompt == null) return
        pendingPrompt = null
        val refused = notHeld(prompt.activity, prompt.permissions)
        if (refused.isEmpty()) {
            prompt.granted(true, prompt.permissions)
        } else {
            prompt.denied(refused.any { !prompt.activity.shouldShowRequestPermissionRationale(it) }, refused)
        }
    }

    fun `typeof`(value: Any?): String = when (value) {
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        else -> "object"
    }
}
