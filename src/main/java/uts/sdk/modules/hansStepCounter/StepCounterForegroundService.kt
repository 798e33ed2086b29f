/*
 * Runs step counting as a foreground service. onStartCommand first posts the ongoing notification,
 * then registers a listener on the hardware step counter sensor and forwards each reading, with a
 * timestamp, to StepCounterNative. The listener and manager fields are set only after registration
 * succeeds, so their non-null state marks a live subscription and makes a repeated start leave the
 * sensor alone. Setup failures go to StepCounterNative.onServiceError and stop the service, and
 * onDestroy unregisters, removes the notification and reports the stop.
 */
package uts.sdk.modules.hansStepCounter

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder

class StepCounterForegroundService : Service() {
	/**
	 * Set together with sensorManager only after a successful registration, and cleared together
	 * in stopSensorUpdates.
	 */
	private var sensorListener: SensorEventListener? = null
	private var sensorManager: SensorManager? = null
	/**
	 * Picks the visible or the silent channel, and is refreshed from the start intent or the saved
	 * setting on every start command.
	 */
	private var notificationStyle: String = StepCounterNative.NOTIFICATION_STYLE_SILENT

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// A null intent, as delivered on a sticky restart, or an intent with no action still
		// starts updates; only a different explicit action is ignored.
		if (intent != null && intent.action != null && intent.action != StepCounterNative.ACTION_START_UPDATES) {
			return Service.START_NOT_STICKY
		}
		notificationStyle = intent?.getStringExtra(StepCounterNative.EXTRA_NOTIFICATION_STYLE)
			?: StepCounterNative.readNotificationStyle(applicationContext)
		// Foreground state is entered before sensor setup, so it is reached even when setup then
		// fails and the service stops itself.
		ensureForeground()
		if (!ensureSensorUpdates()) {
			stopSelf()
			return Service.START_NOT_STICKY
		}
		return Service.START_STICKY
	}

	override fun onDestroy() {
		stopSensorUpdates()
		stopForegroundCompat()
		StepCounterNative.onServiceStopped()
		super.onDestroy()
	}

	override fun onBind(intent: Intent?): IBinder? = null

	private fun ensureSensorUpdates(): Boolean {
		if (sensorListener != null) {
			return true
		}
		val manager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: run {
			StepCounterNative.onServiceError("sensor manager is unavailable")
			return false
		}
		val sensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: run {
			StepCounterNative.onServiceError("step counter sensor is not available")
			return false
		}
		val listener = object : SensorEventListener {
			override fun onSensorChanged(event: SensorEvent) {
				// The step counter reports the total since boot in values[0], and an empty array
				// is read as 0.
				val totalSteps = event.values.firstOrNull() ?: 0f
				StepCounterNative.onServiceSensorChanged(
					applicationContext,
					totalSteps,
					System.currentTimeMillis(),
				)
			}

			override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
		}
		// A throw from registerListener is caught and handled like a false return, with its
		// message reported when it has one.
		val registered = try {
			manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
		} catch (e: Throwable) {
			StepCounterNative.onServiceError(e.message ?: "register step counter updates failed")
			false
		}
		if (!registered) {
			StepCounterNative.onServiceError("register step counter updates failed")
			return false
		}
		// Stored only here, so a failed attempt leaves both fields null and the next start command
		// tries again.
		sensorManager = manager
		sensorListener = listener
		StepCounterNative.onServiceStarted(applicationContext)
		return true
	}

	private fun stopSensorUpdates() {
		// The fields are cleared before unregistering, so even a throwing unregister leaves the
		// service marked as stopped.
		val listener = sensorListener
		val manager = sensorManager
		sensorListener = null
		sensorManager = null
		if (listener != null && manager != null) {
			try {
				manager.unregisterListener(listener)
			} catch (_: Throwable) {
			}
		}
	}

	private fun ensureForeground() {
		createNotificationChannelIfNeeded()
		val notification = buildNotification(null)
		// From Q the foreground service type is passed explicitly as health.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(
				StepCounterNative.NOTIFICATION_ID,
				notification,
				ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH,
			)
		} else {
			startForeground(StepCounterNative.NOTIFICATION_ID, notification)
		}
	}

	private fun createNotificationChannelIfNeeded() {
		val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
		// Both channels are created on every start, and recreating an existing channel does not
		// reset importance the user has changed.
		val visibleChannel = NotificationChannel(
			StepCounterNative.NOTIFICATION_CHANNEL_ID,
			StepCounterNative.NOTIFICATION_CHANNEL_NAME,
			NotificationManager.IMPORTANCE_DEFAULT,
		).apply {
			description = "Keeps step counter updates active in background"
			lockscreenVisibility = Notification.VISIBILITY_PUBLIC
		}
		manager.createNotificationChannel(visibleChannel)

		val silentChannel = NotificationChannel(
			StepCounterNative.NOTIFICATION_CHANNEL_ID_SILENT,
			"Step Counter (silent)",
			NotificationManager.IMPORTANCE_LOW,
		).apply {
			description = "Keeps step counter updates active in background without alerts"
			lockscreenVisibility = Notification.VISIBILITY_SECRET
		}
		manager.createNotificationChannel(silentChannel)
	}

	/**
	 * The step total appears only in visible style; ensureForeground passes null, so the first
	 * notification always shows the generic text.
	 */
	private fun buildNotification(totalSteps: Int?): Notification {
		val visible = notificationStyle == StepCounterNative.NOTIFICATION_STYLE_VISIBLE
		val channelId = if (visible) StepCounterNative.NOTIFICATION_CHANNEL_ID else StepCounterNative.NOTIFICATION_CHANNEL_ID_SILENT
		val builder = Notification.Builder(this, channelId)
			.setContentTitle("步数统计运行中")
			.setContentText(if (visible && totalSteps != null) "今日已累计 $totalSteps 步" else "后台持续记录今日步数")
			.setSmallIcon(android.R.drawable.ic_dialog_info)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.setVisibility(if (visible) Notification.VISIBILITY_PUBLIC else Notification.VISIBILITY_SECRET)
		builder.setCategory(Notification.CATEGORY_SERVICE)
		builder.setPriority(if (visible) Notification.PRIORITY_DEFAULT else Notification.PRIORITY_LOW)
		// From S this shows the notification at once instead of letting the system defer it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
		}
		val intent = packageManager.getLaunchIntentForPackage(packageName)
		if (intent != null) {
			// Tapping brings the launch activity forward, reusing an existing instance instead of
			// stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
			val pendingIntent = PendingIntent.getActivity(
				this,
				0,
				intent,
				PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
			)
			builder.setContentIntent(pendingIntent)
		}
		return builder.build()
	}

	private fun stopForegroundCompat() {
		stopForeground(STOP_FOREGROUND_REMOVE)
	}
}
