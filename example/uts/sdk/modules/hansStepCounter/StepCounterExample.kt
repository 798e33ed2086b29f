package uts.sdk.modules.hansStepCounter

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The uni-app x host's part, on Robolectric: the runtime hands the plug-in its context and activity,
 * the device has a step counter and Health Connect, and the script side calls each exported function.
 * Input: -Dsteps (the sensor's raw totals) and -Dhc (Health Connect step records).
 */
@RunWith(RobolectricTestRunner::class)
class StepCounterExample {
    // The device: a step counter and Health Connect installed; the runtime: the app's activity, handed to the
    // plug-in with the app context.
    private val device = Device()
    private val rawTotals = ArrayDeque(System.getProperty("steps", "1000,1250,1400").split(",").map { it.trim().toFloat() })
    private val hcCounts = System.getProperty("hc", "300,200").split(",").map { it.trim().toLong() }
    private var pending = 0

    private fun print(call: String, value: Any?) = println("$call -> " + JSON.stringify(value))

    /** A script-side callback that prints what it receives. */
    private fun callback(call: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            print(call, args.firstOrNull())
            pending--
            return null
        }
    }

    /** Runs the main looper until the callback has answered (Health Connect reads on another thread). */
    private fun settle() {
        pending++
        val deadline = System.nanoTime() + 5_000_000_000L
        while (pending > 0 && System.nanoTime() < deadline) {
            device.idle()
            Thread.sleep(5)
        }
    }

    private fun sendRawTotal() = rawTotals.removeFirstOrNull()?.let { device.step(it) }

    @Test
    fun run() {
        val app = device.app
        val activity = device.activity
        device.insertSteps(*hcCounts.toLongArray()) // Health Connect's step records

        ShadowLog.stream = System.out // the device's log: the plug-in's native log lines
        setLogEnabledByJs(true)
        print("isLogEnabledByJs", isLogEnabledByJs())
        print("isStepCounterSupportedByJs", isStepCounterSupportedByJs())
        print("getAvailableEnginesByJs", getAvailableEnginesByJs())
        print("getAuthorizationStatusByJs", getAuthorizationStatusByJs())

        // The user allows motion at the first prompt, then notifications at the one that follows.
        requestAuthorizationByJs(RequestAuthorizationOptionsJSONObject().apply {
            strategy = "sensorOnly"; success = callback("requestAuthorizationByJs(sensorOnly)"); fail = callback("requestAuthorizationByJs(sensorOnly) fail")
        })
        repeat(2) { device.answerPrompt(allow = true) }
        settle()
        requestAuthorizationByJs(RequestAuthorizationOptionsJSONObject().apply {
            strategy = "healthConnectOnly"; success = callback("requestAuthorizationByJs(healthConnectOnly)"); fail = callback("requestAuthorizationByJs(healthConnectOnly) fail")
        })
        device.idle()
        // The OS opens the activity the plug-in started; it opens Health Connect's screen, where the user allows reading steps.
        val request = Robolectric.buildActivity(HealthConnectRequestActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val screen = shadowOf(request).nextStartedActivityForResult.intent
        device.grant(READ_STEPS)
        shadowOf(request).receiveResult(screen, Activity.RESULT_OK, Intent())
        settle()

        // Two queries: the first raw total is the baseline, the second counts the steps since.
        repeat(2) {
            getTodayStepCountByJs(GetTodayStepCountOptionsJSONObject().apply {
                strategy = "sensorOnly"; success = callback("getTodayStepCountByJs(sensorOnly)"); fail = callback("getTodayStepCountByJs(sensorOnly) fail")
            })
            sendRawTotal()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
            settle()
        }
        getTodayStepCountByJs(GetTodayStepCountOptionsJSONObject().apply {
            strategy = "healthConnectOnly"; success = callback("getTodayStepCountByJs(healthConnectOnly)"); fail = callback("getTodayStepCountByJs(healthConnectOnly) fail")
        })
        settle()

        val now = System.currentTimeMillis()
        for ((start, end) in listOf(now - 3_600_000L to now, now to now - 3_600_000L)) {
            getStepCountRangeByJs(GetStepCountRangeOptionsJSONObject().apply {
                startTime = start; endTime = end; fail = callback("getStepCountRangeByJs($start, $end) fail")
            })
            settle()
        }

        // Updates: the OS starts the service the plug-in asked for; the remaining raw totals arrive.
        val handle = startStepCountUpdatesByJs(StartStepCountUpdatesOptionsJSONObject().apply {
            strategy = "sensorOnly"; notificationStyle = "visible"
            onChange = callback("startStepCountUpdatesByJs onChange"); fail = callback("startStepCountUpdatesByJs fail")
        })
        print("startStepCountUpdatesByJs", handle)
        val service = device.startRequestedService()
        settle()
        while (rawTotals.isNotEmpty()) {
            sendRawTotal()
            settle()
        }
        (UTSBridge.getJavaScriptClassInstance(handle) as StepCounterTaskByJsProxy).stopByJs()
        print("stopByJs", null)
        if (shadowOf(app).nextStoppedService != null) service.destroy()
        device.step(99999f)
        device.idle()

        openAppSettingsByJs()
        print("openAppSettingsByJs", shadowOf(app).nextStartedActivity?.action)
        openNotificationSettingsByJs()
        print("openNotificationSettingsByJs", shadowOf(app).nextStartedActivity?.action)
    }
}
