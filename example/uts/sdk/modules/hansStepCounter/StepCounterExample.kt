package uts.sdk.modules.hansStepCounter

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor

/**
 * The uni-app x host's part, on Robolectric: the runtime hands the plug-in its context and activity,
 * the device has a step counter and Health Connect, and the script side calls each exported function.
 * Input: -Dsteps (the sensor's raw totals) and -Dhc (Health Connect step records).
 */
@RunWith(RobolectricTestRunner::class)
class StepCounterExample {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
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
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun sendRaw(raw: Float) =
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(raw)).build())

    private fun sendRawTotal() = rawTotals.removeFirstOrNull()?.let { sendRaw(it) }

    /** The user allows the prompt that Android was asked to show; Android closes it, and the host hands the answer on. */
    private fun userAllowsPrompt(activity: Activity) {
        val prompt = shadowOf(activity).lastRequestedPermission
        val results = IntArray(prompt.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        shadowOf(app).grantPermissions(*prompt.requestedPermissions)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, prompt.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        UTSAndroid.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, results)
    }

    @Test
    fun run() {
        // The device: a step counter, Health Connect installed, its step records.
        shadowOf(sensorManager).addSensor(sensor)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.healthdata" })
        val dayStart = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).toInstant()
        runBlocking { HealthConnectClient.getOrCreate(app).insertRecords(hcCounts.map { StepsRecord(it, dayStart, Instant.now()) }) }
        // The runtime: the app's activity, handed to the plug-in with the app context.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.attachHost(app, activity)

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
        repeat(2) { userAllowsPrompt(activity) }
        settle()
        requestAuthorizationByJs(RequestAuthorizationOptionsJSONObject().apply {
            strategy = "healthConnectOnly"; success = callback("requestAuthorizationByJs(healthConnectOnly)"); fail = callback("requestAuthorizationByJs(healthConnectOnly) fail")
        })
        shadowOf(Looper.getMainLooper()).idle()
        // The OS opens the activity the plug-in started; it opens Health Connect's screen, where the user allows reading steps.
        val request = Robolectric.buildActivity(HealthConnectRequestActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val screen = shadowOf(request).nextStartedActivityForResult.intent
        shadowOf(app).grantPermissions("android.permission.health.READ_STEPS")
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
        val service = Robolectric.buildService(StepCounterForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        settle()
        while (rawTotals.isNotEmpty()) {
            sendRawTotal()
            settle()
        }
        (UTSBridge.getJavaScriptClassInstance(handle) as StepCounterTaskByJsProxy).stopByJs()
        print("stopByJs", null)
        if (shadowOf(app).nextStoppedService != null) service.destroy()
        sendRaw(99999f)
        shadowOf(Looper.getMainLooper()).idle()

        openAppSettingsByJs()
        print("openAppSettingsByJs", shadowOf(app).nextStartedActivity?.action)
        openNotificationSettingsByJs()
        print("openNotificationSettingsByJs", shadowOf(app).nextStartedActivity?.action)
    }
}
