/*
 * Tests StepCounterNative directly against the app's "hans_step_counter" preferences. It covers
 * the one-shot query's timeout and its fallback to today's stored snapshot, the delta sent to
 * update listeners, the stored notification style, and the cleanup of old day keys. Updates are
 * stopped after every test.
 */
package uts.sdk.modules.hansStepCounter

import android.content.Context
import android.os.Looper
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StepCounterNativeTest {
    private val device = Device()
    private val prefs = device.app.getSharedPreferences("hans_step_counter", Context.MODE_PRIVATE)

    @After
    fun stopUpdates() = StepCounterNative.stopUpdates(device.app)

    private fun query(): String? {
        var answer: String? = null
        StepCounterNative.queryTodayStepCount(device.app, { answer = it }, { answer = "error: $it" })
        // There is no answer after 1799 ms but there is one at 1800 ms, which pins the query
        // timeout to exactly 1800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1799))
        assertNull(answer)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        return answer
    }

    @Test
    fun queryWithoutEventFallsBackToTodaysSnapshotAfterTheTimeout() {
        // With no event and no stored day, the timeout answers with an error. After observations
        // at 1000 and 1040, the timeout returns the stored 40 steps with the persisted-snapshot
        // note.
        assertEquals("error: step counter event timeout", query())
        StepCounterNative.buildSnapshotJsonFromObservation(device.app, 1000f, System.currentTimeMillis())
        StepCounterNative.buildSnapshotJsonFromObservation(device.app, 1040f, System.currentTimeMillis())
        JSONObject(query()!!).let {
            assertEquals(40, it.getInt("steps"))
            assertEquals(true, it.getString("note").endsWith(StepCounterAccumulatorCore.NOTE_PERSISTED_SNAPSHOT))
        }
    }

    @Test
    fun updatesDeltaStartsAtZeroAndNeverGoesNegative() {
        val deltas = mutableListOf<Int>()
        StepCounterNative.startUpdates(device.app, false, "silent", { deltas += JSONObject(it).getInt("deltaSteps") }, {})
        val now = System.currentTimeMillis()
        // Deltas are 0 for the baseline and 50 for the same-day rise. The event a day later
        // reports 0, not 1080 − 1050 = 30.
        for ((raw, at) in listOf(1000f to now, 1050f to now, 1080f to now + 86_400_000L)) {
            StepCounterNative.onServiceSensorChanged(device.app, raw, at)
        }
        assertEquals(listOf(0, 50, 0), deltas)
    }

    @Test
    fun notificationStyleIsStoredAndReadBack() {
        // Each start puts the normalized style into the service intent and stores it, so "loud"
        // becomes "silent" in both places.
        val styles = listOf("visible", "none", "loud").map { style ->
            StepCounterNative.startUpdates(device.app, false, style, {}, {})
            shadowOf(device.app).nextStartedService.getStringExtra("notification_style") to StepCounterNative.readNotificationStyle(device.app)
        }
        assertEquals(listOf("visible" to "visible", "none" to "none", "silent" to "silent"), styles)
        // A stored unknown style is also read back as silent.
        prefs.edit().putString("notification_style", "loud").commit()
        assertEquals("silent", StepCounterNative.readNotificationStyle(device.app))
    }

    @Test
    fun dayRecordsEightToThirtyDaysOldAreCleaned() {
        val now = System.currentTimeMillis()
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Keys are made for days 7, 8, 30 and 31 ago. One observation removes the 8- and 30-day
        // keys and keeps the 7- and 31-day ones.
        val keys = listOf(7, 8, 30, 31).map { "day_" + format.format(Date(now - it * 86_400_000L)) + "_steps" }
        keys.forEach { prefs.edit().putInt(it, 1).commit() }
        StepCounterNative.buildSnapshotJsonFromObservation(device.app, 1000f, now)
        assertEquals(listOf(true, false, false, true), keys.map { prefs.contains(it) })
    }
}
