/*
 * Exercises the plug-in's exported functions in both the Kotlin form and the ByJs form the script
 * side calls, each test against its own Robolectric Device. It covers engine detection,
 * authorization per strategy, today's count from the sensor and from Health Connect, update tasks
 * through the foreground service, the settings intents, and the pure helpers for strategy,
 * priority, time range, JSON parsing and failure messages. StepCounterNative.stopUpdates runs
 * after each test.
 */
package uts.sdk.modules.hansStepCounter

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IndexTest {
    @After
    fun stopUpdates() = StepCounterNative.stopUpdates()

    /**
     * Success and fail both write to answer, so the result is either a StepCountResult or a
     * failure object. The raw total, if given, is sent after the call so the pending sensor query
     * receives an event, and await idles the looper until an answer is set.
     */
    private fun today(device: Device, strategy: String, raw: Float? = null): Any {
        var answer: Any? = null
        getTodayStepCount(GetTodayStepCountOptions(strategy = strategy, success = { answer = it }, fail = { answer = it }))
        raw?.let { device.step(it) }
        return device.await { answer }
    }

    @Test
    fun logSwitchReachesTheNativeLog() {
        setLogEnabledByJs(true)
        // The ByJs switch and the plain one drive the same state, which StepCounterNative reports
        // back.
        assertTrue(isLogEnabledByJs() && StepCounterNative.isLogEnabled())
        setLogEnabled(false)
        assertFalse(isLogEnabled() || StepCounterNative.isLogEnabled())
    }

    @Test
    fun enginesFollowTheDevice() {
        Device()
        // With both a sensor and Health Connect, the engines come in the order healthConnect, then
        // sensor.
        assertEquals(listOf("healthConnect", "sensor"), getAvailableEnginesByJs())
        assertTrue(isStepCounterSupportedByJs())
    }

    @Test
    fun noEngineWithoutSensorAndHealthConnect() {
        Device(sensor = false, healthConnect = false)
        assertEquals(emptyList<String>(), getAvailableEngines())
        assertFalse(isStepCounterSupported())
    }

    @Test
    fun authorizationStatusTakesFirstReadyThenFirstUnreadyThenUnsupported() {
        val device = Device()
        // Nothing is granted, so neither engine is ready and healthConnect is reported as
        // notDetermined. After STEP_PERMISSION is granted, the sensor is ready and wins even
        // though it is listed second.
        getAuthorizationStatusByJs().let { assertEquals("healthConnect" to "notDetermined", it.resolvedEngine to it.status) }
        device.grant(STEP_PERMISSION)
        getAuthorizationStatus().let { assertEquals("sensor" to "authorized", it.resolvedEngine to it.status) }
        // Under healthConnectOnly, the "updates" purpose has no usable engine, so the status is
        // unsupported.
        getAuthorizationStatusForStrategy("healthConnectOnly", "updates").let {
            assertEquals("healthConnect" to "unsupported", it.resolvedEngine to it.status)
            assertFalse(it.isSupported)
        }
    }

    @Test
    fun sensorAuthorizationAsksStepsThenNotifications() {
        val device = Device(healthConnect = false)
        var result: StepCounterAuthorizationResult? = null
        val request = { requestAuthorization(RequestAuthorizationOptions(strategy = "sensorOnly", success = { result = it })) }
        request()
        assertNull(result)
        // The first request stops at the step prompt: a denial returns the result at once, as
        // notDetermined with doNotAskAgain true.
        assertEquals(listOf(STEP_PERMISSION), device.answerPrompt(allow = false))
        result!!.let { assertEquals("notDetermined" to true, it.status to it.doNotAskAgain) }
        result = null
        request()
        device.answerPrompt(allow = true)
        // Allowing steps produces no result yet, because a notification prompt follows. Denying
        // that prompt gives authorized for steps and notDetermined with doNotAskAgain for
        // notifications.
        assertNull(result)
        assertEquals(listOf(NOTIFICATION_PERMISSION), device.answerPrompt(allow = false))
        result!!.let {
            assertEquals("authorized" to false, it.status to it.doNotAskAgain)
            assertEquals("notDetermined" to true, it.notificationStatus to it.notificationDoNotAskAgain)
        }
    }

    @Test
    fun sensorAuthorizationAsksStepsWhenNotificationsAreUndeclared() {
        val device = Device(healthConnect = false)
        // With only STEP_PERMISSION declared, a single prompt is shown, and the result reports the
        // notification permission as undeclared with status denied.
        shadowOf(device.app.packageManager).getInternalMutablePackageInfo(device.app.packageName).requestedPermissions = arrayOf(STEP_PERMISSION)
        var result: StepCounterAuthorizationResult? = null
        requestAuthorization(RequestAuthorizationOptions(strategy = "sensorOnly", success = { result = it }))
        assertEquals(listOf(STEP_PERMISSION), device.answerPrompt(allow = true))
        result!!.let { assertEquals(Triple("authorized", false, "denied"), Triple(it.status, it.notificationPermissionDeclared, it.notificationStatus)) }
    }

    @Test
    fun healthConnectAuthorizationGoesThroughItsRequestActivity() {
        val device = Device()
        var result: StepCounterAuthorizationResult? = null
        requestAuthorizationByJs(RequestAuthorizationOptionsJSONObject().apply {
            strategy = "healthConnectOnly"
            success = object : UTSCallback() {
                override fun invoke(vararg args: Any?): Any? { result = args[0] as StepCounterAuthorizationResult; return null }
            }
        })
        // Idling lets the plug-in start the request activity from the host's activity. The test
        // builds it from that intent and expects it to open Health Connect's screen with request
        // code 22002.
        device.idle()
        val started = shadowOf(device.activity).nextStartedActivity
        val request = Robolectric.buildActivity(HealthConnectRequestActivity::class.java, started).setup().get()
        val screen = shadowOf(request).nextStartedActivityForResult
        assertEquals(22002, screen.requestCode)
        device.grant(READ_STEPS)
        shadowOf(request).receiveResult(screen.intent, Activity.RESULT_OK, Intent())
        // The result arrives after the looper runs, because Health Connect is read on another
        // thread.
        device.await { result }.let { assertEquals("healthConnect" to "authorized", it.resolvedEngine to it.status) }
        assertTrue(request.isFinishing)
    }

    @Test
    fun todayFromTheSensorCountsTheRiseSinceTheFirstEvent() {
        val device = Device()
        device.grant(STEP_PERMISSION)
        // The first event only sets the baseline, giving 0. The second query sees 1250, and 1250 −
        // 1000 = 250, so the baseline persists between queries.
        assertEquals(0, (today(device, "sensorOnly", 1000f) as StepCountResult).steps)
        (today(device, "preferSensor", 1250f) as StepCountResult).let {
            assertEquals(250, it.steps)
            assertEquals("sensor", it.resolvedEngine)
        }
    }

    @Test
    fun todayFromHealthConnectSumsItsRecords() {
        val device = Device()
        device.grant(READ_STEPS)
        // The two records sum to 300 + 200 = 500, and auto resolves to Health Connect as accurate
        // because READ_STEPS is granted.
        device.insertSteps(300, 200)
        (today(device, "auto") as StepCountResult).let {
            assertEquals(500, it.steps)
            assertEquals("healthConnect" to true, it.resolvedEngine to it.isAccurate)
        }
    }

    @Test
    fun todayAndUpdatesFail9011002WithoutEngineAnd9011003WithoutPermission() {
        val device = Device(sensor = false, healthConnect = false)
        val codes = mutableListOf<Number>()
        val check = {
            getTodayStepCount(GetTodayStepCountOptions(fail = { codes += it.errCode }))
            startStepCountUpdates(StartStepCountUpdatesOptions(onChange = {}, fail = { codes += it.errCode }))
        }
        // With no engine, both calls fail with 9011002. Once the sensor is added but nothing is
        // granted, both fail with 9011003. The failures arrive without idling, in call order.
        check()
        shadowOf(device.sensorManager).addSensor(device.stepSensor)
        check()
        assertEquals(listOf<Number>(9011002, 9011002, 9011003, 9011003), codes)
    }

    @Test
    fun stepCountRangeIsUnsupportedOrInvalid() {
        val codes = mutableListOf<Number>()
        // A range of 0..1000 is well formed but answered as unsupported (9011012); start equal to
        // end is invalid (9011011).
        getStepCountRangeByJs(GetStepCountRangeOptionsJSONObject().apply {
            startTime = 0; endTime = 1000
            fail = object : UTSCallback() {
                override fun invoke(vararg args: Any?): Any? { codes += (args[0] as StepCounterFail).errCode; return null }
            }
        })
        getStepCountRange(GetStepCountRangeOptions(startTime = 1000, endTime = 1000, fail = { codes += it.errCode }))
        assertEquals(listOf<Number>(9011012, 9011011), codes)
    }

    @Test
    fun updatesReachOnChangeThroughTheServiceUntilStopped() {
        val device = Device(healthConnect = false)
        device.grant(STEP_PERMISSION)
        val changes = mutableListOf<Pair<Number, Number>>()
        // The first event is the baseline (0, 0). At 1030 the change is total 30 and delta 30; at
        // 1045 it is total 45 and delta 45 − 30 = 15. After stop and destroy, the event at 1100
        // adds nothing.
        val task = startStepCountUpdates(StartStepCountUpdatesOptions(strategy = "sensorOnly", onChange = { changes += it.totalSteps to it.deltaSteps }))
        val service = device.startRequestedService()
        device.step(1000f)
        device.step(1030f)
        device.step(1045f)
        task.stop()
        assertEquals(StepCounterForegroundService::class.java.name, shadowOf(device.app).nextStoppedService.component!!.className)
        service.destroy()
        device.step(1100f)
        device.idle()
        assertEquals(listOf<Pair<Number, Number>>(0 to 0, 30 to 30, 45 to 15), changes)
    }

    @Test
    fun updatesByJsStopThroughTheRegisteredProxy() {
        val device = Device(healthConnect = false)
        device.grant(STEP_PERMISSION)
        val totals = mutableListOf<Number>()
        val handle = startStepCountUpdatesByJs(StartStepCountUpdatesOptionsJSONObject().apply {
            onChange = object : UTSCallback() {
                override fun invoke(vararg args: Any?): Any? { totals += (args[0] as StepCountChange).totalSteps; return null }
            }
        })
        val service = device.startRequestedService()
        device.step(500f)
        (UTSBridge.getJavaScriptClassInstance(handle) as StepCounterTaskByJsProxy).stopByJs()
        device.step(600f)
        service.destroy()
        device.idle()
        assertEquals(listOf<Number>(0), totals)
    }

    @Test
    fun settingsPagesAreOpened() {
        val device = Device()
        openAppSettingsByJs()
        // App settings opens the details page for "package:" plus the app's name.
        shadowOf(device.app).nextStartedActivity.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:" + device.app.packageName, it.dataString)
        }
        // Before the silent channel exists, notification settings opens the app-level page; once
        // the channel is created, it opens the channel page instead.
        openNotificationSettingsByJs()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(device.app).nextStartedActivity.action)
        device.app.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(StepCounterNative.NOTIFICATION_CHANNEL_ID_SILENT, "Step Counter", NotificationManager.IMPORTANCE_LOW))
        openNotificationSettings()
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(device.app).nextStartedActivity.action)
    }

    @Test
    fun strategyAndStyleFallBack() {
        // Null or unknown strategies fall back to auto, and null or unknown styles fall back to
        // silent.
        assertEquals(listOf("auto", "auto", "preferSensor", "sensorOnly"), listOf(null, "fast", "preferSensor", "sensorOnly").map { normalizeStrategy(it) })
        assertEquals(listOf("silent", "silent", "visible", "none"), listOf(null, "loud", "visible", "none").map { normalizeNotificationStyle(it) })
    }

    @Test
    fun prioritiesPerStrategy() {
        val hs = listOf("healthConnect", "sensor")
        val sh = listOf("sensor", "healthConnect")
        // Each row lists the query priority, the updates priority and the authorization priority.
        // For example, auto queries healthConnect first, updates with the sensor only, and
        // authorizes the sensor first.
        val expected = mapOf(
            "auto" to listOf(hs, listOf("sensor"), sh),
            "preferHealthConnect" to listOf(hs, hs, hs),
            "preferSensor" to listOf(sh, listOf("sensor"), sh),
            "healthConnectOnly" to listOf(listOf("healthConnect"), listOf("healthConnect"), listOf("healthConnect")),
            "sensorOnly" to listOf(listOf("sensor"), listOf("sensor"), listOf("sensor")),
        )
        for ((strategy, lists) in expected) {
            assertEquals(strategy, lists, listOf(buildExecutionPriority(strategy, "query"), buildExecutionPriority(strategy, "updates"), buildAuthorizationPriority(strategy)))
        }
    }

    @Test
    fun invalidTimeRanges() {
        // NaN or infinite bounds, a negative start, and an end that is not after the start are all
        // invalid; 0..1 is valid.
        val invalid = listOf(Double.NaN to 1, 0 to Double.NaN, Double.NEGATIVE_INFINITY to 1, 0 to Double.POSITIVE_INFINITY, -1 to 5, 5 to 5, 6 to 5)
        for ((start, end) in invalid) assertTrue("$start..$end", isInvalidTimeRange(start, end))
        assertFalse(isInvalidTimeRange(0, 1))
    }

    @Test
    fun malformedOrMistypedJsonFallsBack() {
        val json = parseJsonObject("""{"n":"12","b1":2,"b2":"1","b3":"true","b4":{},"s":null,"i":42}""")
        // b1 (the number 2) and b3 (the string "true") read as true, and b2 (the string "1") reads
        // as false. b4 is an object, so it gets its default, true.
        assertEquals(listOf(true, false, true, true), listOf("b1", "b2", "b3", "b4").map { getAnyBoolean(json, it, def = it == "b4") })
        // The string "12" is not taken as a number, so the default 7 is returned. A JSON null
        // reads as null, and the number 42 reads as the string "42".
        assertEquals(7, getAnyNumber(json, "n", 7))
        assertNull(getAnyString(json, "s"))
        assertEquals("42", getAnyString(json, "i"))
        // Unparseable JSON yields 0 steps, not accurate, with no trackedFromTime.
        parseStepCountResult("{steps:", "auto").let {
            assertEquals(0, it.steps)
            assertFalse(it.isAccurate)
            assertNull(it.trackedFromTime)
        }
    }

    @Test
    fun failFallsBackToTheCodesMessage() {
        // A blank message is replaced by the code's own message, and every failure carries the
        // subject "hans-step-counter".
        assertEquals("activity recognition permission is not granted", StepCounterFailImpl(9011003, "").errMsg)
        assertEquals("why", StepCounterFailImpl(9011003, "why").errMsg)
        assertEquals("hans-step-counter", StepCounterFailImpl(9011003).errSubject)
    }
}
