/*
 * Checks the Health Connect side of the plug-in on Robolectric: the engine's error codes when a
 * query cannot run, and the request and rationale activities. Each test builds a fresh Device,
 * which installs or leaves out the Health Connect package and attaches the host. The request
 * activity answers through its static callback, so each test sets that callback before building
 * the activity.
 */
package uts.sdk.modules.hansStepCounter

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    /**
     * Starts one today-steps query and runs the looper through Device.await until either callback
     * sets the code. A success stores 0, so a query that unexpectedly passes shows up as 0 rather
     * than an error code.
     */
    private fun queryError(device: Device): Int {
        var code: Int? = null
        HealthConnectEngine.queryTodaySteps(device.app, { _, _, _ -> code = 0 }, { errCode, _ -> code = errCode })
        return device.await { code }
    }

    @Test
    fun queryFails9011009WhenUnavailableAnd9011010WithoutPermission() {
        // The first Device lacks the Health Connect package, giving 9011009; the second has it
        // installed but READ_STEPS not granted, giving 9011010.
        assertEquals(9011009, queryError(Device(healthConnect = false)))
        assertEquals(9011010, queryError(Device()))
    }

    @Test
    fun requestActivityAnswersFalseForAnotherRequestCode() {
        val device = Device()
        val answers = mutableListOf<Boolean>()
        HealthConnectRequestActivity.callback = { answers += it }
        val request = Robolectric.buildActivity(HealthConnectRequestActivity::class.java).setup().get()
        val screen = shadowOf(request).nextStartedActivityForResult.intent
        device.grant(READ_STEPS)
        val other = Intent("other.screen")
        // A result for an unrelated request code 7 arrives first and is expected to answer false;
        // the later result for Health Connect's screen, after READ_STEPS was granted, answers
        // true.
        request.startActivityForResult(other, 7)
        shadowOf(request).receiveResult(other, Activity.RESULT_OK, Intent())
        shadowOf(request).receiveResult(screen, Activity.RESULT_OK, Intent())
        device.idle()
        assertEquals(listOf(false, true), answers)
    }

    @Test
    fun requestActivityAnswersFalseWhenHealthConnectIsUnavailable() {
        Device(healthConnect = false)
        var answer: Boolean? = null
        HealthConnectRequestActivity.callback = { answer = it }
        val request = Robolectric.buildActivity(HealthConnectRequestActivity::class.java).setup().get()
        // The answer comes during setup, before any result, and the activity is already finishing.
        assertEquals(false, answer)
        assertTrue(request.isFinishing)
    }

    @Test
    fun rationaleActivityFinishesWhenHealthConnectOpensIt() {
        val device = Device()
        val rationale = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(device.app.packageName)
        // single() fails unless exactly one activity in the package handles the rationale action.
        val resolved = device.app.packageManager.queryIntentActivities(rationale, 0).single().activityInfo.name
        assertEquals(HealthConnectRationaleActivity::class.java.name, resolved)
        assertTrue(Robolectric.buildActivity(HealthConnectRationaleActivity::class.java, rationale).setup().get().isFinishing)
    }
}
