package uts.sdk.modules.hansStepCounter

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import io.dcloud.uts.UTSAndroid
import java.time.Instant
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

const val READ_STEPS = "android.permission.health.READ_STEPS"

/** The device and the host runtime of one test: what the OS and uni-app x give the plug-in. */
class Device(sensor: Boolean = true, healthConnect: Boolean = true) {
    val app: Application = RuntimeEnvironment.getApplication()
    val sensorManager = app.getSystemService(SensorManager::class.java)!!
    val stepSensor: Sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        if (sensor) shadowOf(sensorManager).addSensor(stepSensor)
        if (healthConnect) shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.healthdata" })
        UTSAndroid.attachHost(app, activity)
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** The user answers the prompt that Android was asked to show; Android closes it, and the host hands the answer on. */
    fun answerPrompt(allow: Boolean): List<String> {
        val prompt = shadowOf(activity).lastRequestedPermission
        if (allow) grant(*prompt.requestedPermissions)
        val answer = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val results = IntArray(prompt.requestedPermissions.size) { answer }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, prompt.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        UTSAndroid.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, results)
        return prompt.requestedPermissions.toList()
    }

    /** The step counter reports a raw total to every listener. */
    fun step(raw: Float) = shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepSensor, floatArrayOf(raw)).build())

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the answer comes (Health Connect reads on another thread). */
    fun <T> await(answer: () -> T?): T {
        repeat(500) {
            idle()
            answer()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("no answer")
    }

    fun insertSteps(vararg counts: Long) {
        val dayStart = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).toInstant()
        runBlocking { HealthConnectClient.getOrCreate(app).insertRecords(counts.map { StepsRecord(it, dayStart, Instant.now()) }) }
    }

    /** The OS starts the service that the plug-in asked for. */
    fun startRequestedService(): ServiceController<StepCounterForegroundService> =
        Robolectric.buildService(StepCounterForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
}
