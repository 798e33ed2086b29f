/*
 * Checks StepCounterForegroundService on its own: it ignores an intent whose action it does not
 * recognise, and it reports an error and stops itself when the step sensor is missing at start.
 */
package uts.sdk.modules.hansStepCounter

import android.app.Service
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StepCounterForegroundServiceTest {
    @Test
    fun foreignActionIsIgnored() {
        val device = Device()
        val controller = Robolectric.buildService(StepCounterForegroundService::class.java).create()
        // An unrelated action returns START_NOT_STICKY without posting a foreground notification
        // or registering any sensor listener.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(Intent("other.action"), 0, 1))
        assertNull(shadowOf(controller.get()).lastForegroundNotification)
        assertTrue(shadowOf(device.sensorManager).listeners.isEmpty())
    }

    @Test
    fun withoutSensorItReportsTheErrorAndStopsItself() {
        val device = Device(healthConnect = false)
        device.grant(STEP_PERMISSION)
        val errors = mutableListOf<Pair<Number, String>>()
        startStepCountUpdates(StartStepCountUpdatesOptions(onChange = {}, fail = { errors += it.errCode to it.errMsg }))
        // The sensor is removed after updates are requested but before the service starts. The
        // service then reports 9011006 through fail and stops itself.
        shadowOf(device.sensorManager).removeSensor(device.stepSensor)
        val service = device.startRequestedService().get()
        device.idle()
        assertEquals(listOf<Pair<Number, String>>(9011006 to "step counter sensor is not available"), errors)
        assertTrue(shadowOf(service).isStoppedBySelf)
        StepCounterNative.stopUpdates(device.app)
    }
}
