/*
 * Turns readings from Android's cumulative step-counter sensor into today's step total, either as
 * a one-shot query or as a stream of changes reported by StepCounterForegroundService. Each
 * reading goes through buildSnapshotJsonFromObservation and observeRaw. Those load the global
 * state and today's record from SharedPreferences, pass them to StepCounterAccumulatorCore, save
 * the results and prune old days. The result is then serialized to a JSON string. Queries register
 * a temporary listener with a timeout and fall back to the saved day record. Both paths share the
 * companion-object fields and deliver callbacks through dispatchMain.
 */
package uts.sdk.modules.hansStepCounter

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Has no instance members; all behaviour and state live in the companion object.
 */
class StepCounterNative {

  /**
   * Fields here are process-wide and shared by the query path and the updates path, so a new query
   * or a new startUpdates call replaces the callbacks of the previous caller.
   */
  companion object {
    private const val TAG = "hans-step-counter"
    private const val PREFS_NAME = "hans_step_counter"
    /**
     * These four keys hold the cross-day state that observeRaw loads, hands to the accumulator
     * core and writes back after every reading.
     */
    private const val KEY_GLOBAL_HAS_LAST_RAW = "global_has_last_raw"
    private const val KEY_GLOBAL_LAST_RAW = "global_last_raw"
    private const val KEY_GLOBAL_LAST_SEEN_AT = "global_last_seen_at"
    private const val KEY_GLOBAL_BOOT_MARKER = "global_boot_marker"
    /**
     * Maximum wait for the first sensor event in queryTodayStepCount before it falls back to the
     * saved day record.
     */
    private const val QUERY_TIMEOUT_MS = 1800L
    const val NOTIFICATION_CHANNEL_ID_SILENT = "hans_step_counter_updates_silent_v2"
    const val NOTIFICATION_CHANNEL_ID = "hans_step_counter_updates_visible_v2"
    const val NOTIFICATION_CHANNEL_NAME = "Step Counter"
    const val NOTIFICATION_ID = 22001
    /**
     * The same text is used by EXTRA_NOTIFICATION_STYLE, but this constant names the preferences
     * key read by readNotificationStyle.
     */
    private const val KEY_NOTIFICATION_STYLE = "notification_style"
    const val NOTIFICATION_STYLE_SILENT = "silent"
    const val NOTIFICATION_STYLE_VISIBLE = "visible"
    const val NOTIFICATION_STYLE_NONE = "none"
    const val EXTRA_NOTIFICATION_STYLE = "notification_style"
    const val ACTION_START_UPDATES = "uts.sdk.modules.hansStepCounter.action.START_UPDATES"
    const val FOREGROUND_SERVICE_TYPE_HEALTH = 256
    const val ENGINE_SENSOR = 0
    const val ENGINE_HEALTH_CONNECT = 1

    private var logEnabled = false

    /**
     * State of the single pending query; clearPendingQuery resets every one of these fields
     * together.
     */
    private var queryListener: SensorEventListener? = null
    private var queryHandler: Handler? = null
    private var querySensorManager: SensorManager? = null
    private var queryTimeoutRunnable: Runnable? = null
    private var queryOnSuccess: ((String) -> Unit)? = null
    private var queryOnError: ((String) -> Unit)? = null
    private var updatesOnChange: ((String) -> Unit)? = null
    private var updatesOnError: ((String) -> Unit)? = null
    private var appContext: Context? = null
    private var notificationStyle = NOTIFICATION_STYLE_SILENT
    /**
     * Set and cleared only by the service hooks below; when true, queryTodayStepCount and
     * emitCurrentSnapshot trust lastRawValue instead of waiting for the sensor.
     */
    @Volatile
    private var serviceActive = false
    /**
     * Last raw counter value passed through observeRaw on either path; kept only in memory, so it
     * is null again in a new process.
     */
    private var lastRawValue: Float? = null
    /**
     * Baseline for deltaSteps in change events; null makes the next change report a delta of 0.
     */
    private var lastEmittedSteps: Int? = null

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
      logEnabled = enabled
    }

    @JvmStatic
    fun isLogEnabled(): Boolean = logEnabled

    @JvmStatic
    fun isStepCounterSupported(context: Context): Boolean {
      val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        ?: return false
      return sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
    }

    @JvmStatic
    fun isPermissionDeclared(context: Context, permission: String): Boolean {
      return try {
        val info = context.packageManager.getPackageInfo(
          context.packageName,
          PackageManager.GET_PERMISSIONS
        )
        val permissions = info.requestedPermissions ?: return false
        permissions.contains(permission)
      } catch (_: Throwable) {
        true
      }
    }

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        ?: return true
      return try {
        manager.areNotificationsEnabled()
      } catch (_: Throwable) {
        true
      }
    }

    @JvmStatic
    fun isNotificationChannelEnabled(context: Context): Boolean? {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        ?: return null
      return try {
        val style = readNotificationStyle(context)
        // The channel is picked from the saved style, so it follows the last startUpdates call;
        // the none style maps to the silent channel.
        val channel = manager.getNotificationChannel(notificationChannelIdForStyle(style))
          ?: return null
        channel.importance != NotificationManager.IMPORTANCE_NONE
      } catch (_: Throwable) {
        null
      }
    }

    @JvmStatic
    fun openAppSettings(context: Context) {
      val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", context.applicationContext.packageName, null)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.applicationContext.startActivity(intent)
    }

    @JvmStatic
    fun openNotificationSettings(context: Context) {
      try {
        val appContext = context.applicationContext
        val style = readNotificationStyle(appContext)
        val channelId = notificationChannelIdForStyle(style)
        var intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, appContext.packageName)
          .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        if (isNotificationChannelEnabled(appContext) == null) {
          intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, appContext.packageName)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(intent)
      } catch (error: Throwable) {
        log("openNotificationSettings fallback to app settings: ${error.message ?: error}")
        openAppSettings(context)
      }
    }

    @JvmStatic
    fun queryTodayStepCount(
      context: Context,
      onSuccess: (String) -> Unit,
      onError: (String) -> Unit
    ) {
      rememberAppContext(context)
      log("queryTodayStepCount start serviceActive=$serviceActive hasLastRaw=${lastRawValue != null}")
      // Cancels any earlier pending query and drops its callbacks without calling them, so the
      // earlier caller never gets an answer.
      clearPendingQuery(unregisterListener = true)

      queryOnSuccess = onSuccess
      queryOnError = onError

      // Fast path: with the service running the cached raw value is taken as current, and it is
      // run through observeRaw again, which writes the preferences.
      lastRawValue?.let { raw ->
        if (serviceActive) {
          log("queryTodayStepCount fast-path cached snapshot")
          // No listener has been registered at this point, so there is nothing to unregister.
          completeQuerySuccess(buildSnapshotJsonFromObservation(context, raw, System.currentTimeMillis()), unregisterListener = false)
          return
        }
      }

      val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
      if (sensorManager == null) {
        log("queryTodayStepCount sensor manager unavailable")
        completeQueryError("sensor manager is unavailable", unregisterListener = false)
        return
      }

      val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
      if (sensor == null) {
        log("queryTodayStepCount sensor unavailable")
        completeQueryError("step counter sensor is not available", unregisterListener = false)
        return
      }

      val handler = Handler(Looper.getMainLooper())
      querySensorManager = sensorManager
      queryHandler = handler

      val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
          // Identity check: an event that arrives after this listener was replaced or cleared (for
          // example after the timeout fired) is ignored.
          if (queryListener !== this) {
            return
          }
          // A missing value is read as a raw count of 0.
          val raw = event.values.firstOrNull() ?: 0f
          log("queryTodayStepCount received sensor event raw=${raw.toInt()}")
          val json = buildSnapshotJsonFromObservation(context, raw, System.currentTimeMillis())
          completeQuerySuccess(json, unregisterListener = true)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
          // 当前 API 只关心当天总步数，不向调用方暴露更细粒度的准确度回调。
        }
      }
      queryListener = listener

      // Guarded by the same identity check, so a timeout that fires after the query already
      // finished does nothing.
      queryTimeoutRunnable = Runnable {
        if (queryListener !== listener) {
          return@Runnable
        }
        finishWithPersistedSnapshot(context)
      }

      try {
        val registered = sensorManager.registerListener(
          listener,
          sensor,
          SensorManager.SENSOR_DELAY_NORMAL
        )
        // registerListener can return false instead of throwing; that case goes to the saved
        // snapshot, or to an error if none is saved.
        if (!registered) {
          log("queryTodayStepCount registerListener failed, fallback persisted snapshot")
          finishWithPersistedSnapshot(context)
          return
        }
        log("queryTodayStepCount waiting for sensor event timeoutMs=$QUERY_TIMEOUT_MS")
        // The timeout is posted only after a successful registration; completeQuerySuccess removes
        // it when an event arrives first.
        handler.postDelayed(queryTimeoutRunnable!!, QUERY_TIMEOUT_MS)
      } catch (error: Throwable) {
        log("queryTodayStepCount exception=${error.message ?: error}")
        // Same fallback as finishWithPersistedSnapshot, except that with no saved record the error
        // text comes from the exception.
        val snapshot = buildPersistedTodaySnapshotJson(
          context,
          System.currentTimeMillis(),
          StepCounterAccumulatorCore.NOTE_PERSISTED_SNAPSHOT
        )
        if (snapshot != null) {
          log("queryTodayStepCount exception fallback persisted snapshot")
          completeQuerySuccess(snapshot, unregisterListener = true)
        } else {
          completeQueryError(error.message ?: "query step count exception", unregisterListener = true)
        }
      }
    }

    /**
     * A saved record exists only if some earlier observation today stored one, so on a fresh day
     * without readings this ends in the timeout error.
     */
    private fun finishWithPersistedSnapshot(context: Context) {
      val snapshot = buildPersistedTodaySnapshotJson(
        context,
        System.currentTimeMillis(),
        StepCounterAccumulatorCore.NOTE_PERSISTED_SNAPSHOT
      )
      if (snapshot != null) {
        log("queryTodayStepCount fallback persisted snapshot")
        completeQuerySuccess(snapshot, unregisterListener = true)
      } else {
        log("queryTodayStepCount timeout without snapshot")
        completeQueryError("step counter event timeout", unregisterListener = true)
      }
    }

    @JvmStatic
    fun startUpdates(
      context: Context,
      emitCurrent: Boolean,
      notificationStyle: String,
      onChange: (String) -> Unit,
      onError: (String) -> Unit
    ) {
      rememberAppContext(context)
      val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
      if (sensorManager == null) {
        dispatchMain { onError("sensor manager is unavailable") }
        return
      }
      val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
      if (sensor == null) {
        dispatchMain { onError("step counter sensor is not available") }
        return
      }

      // Any unknown value becomes silent; for example "loud" is stored as silent.
      val resolvedStyle = when (notificationStyle) {
        NOTIFICATION_STYLE_VISIBLE -> NOTIFICATION_STYLE_VISIBLE
        NOTIFICATION_STYLE_NONE -> NOTIFICATION_STYLE_NONE
        else -> NOTIFICATION_STYLE_SILENT
      }
      // The style is saved before the service starts so that readNotificationStyle and the
      // settings helpers see the same style.
      prefs(context)
        .edit()
        .putString(KEY_NOTIFICATION_STYLE, resolvedStyle)
        .apply()
      this.notificationStyle = resolvedStyle

      // lastEmittedSteps is not reset here, so without emitCurrent the first delta is measured
      // from whatever baseline remains from before.
      updatesOnChange = onChange
      updatesOnError = onError

      try {
        startUpdatesService(context, resolvedStyle)
        // emitCurrentSnapshot uses the cached raw value only if serviceActive is already true;
        // otherwise it emits the saved record, if any.
        if (emitCurrent) {
          emitCurrentSnapshot(context)
        }
      } catch (error: Throwable) {
        dispatchMain { onError(error.message ?: "start updates exception") }
      }
    }

    @JvmStatic
    fun stopUpdates() {
      val context = appContext
      if (context == null) {
        clearUpdateCallbacks()
      } else {
        stopUpdates(context)
      }
    }

    @JvmStatic
    fun stopUpdates(context: Context) {
      rememberAppContext(context)
      clearUpdateCallbacks()
      try {
        val intent = Intent(context.applicationContext, StepCounterForegroundService::class.java)
        context.applicationContext.stopService(intent)
      } catch (error: Throwable) {
        log("stopUpdates stopService error: ${error.message ?: error}")
      }
    }

    internal fun onServiceStarted(context: Context) {
      rememberAppContext(context)
      serviceActive = true
      log("step counter service started")
    }

    internal fun onServiceStopped() {
      serviceActive = false
      log("step counter service stopped")
    }

    internal fun onServiceError(message: String) {
      // Forwarded to the current updates error callback, if any; the callback is read when the
      // main-thread block runs.
      log("step counter service error: $message")
      dispatchMain { updatesOnError?.invoke(message) }
    }

    /**
     * Called with each service reading; it saves the reading and returns today's total. It emits a
     * change only while a subscriber is set. Example: baseline 1200 and a new total 1230 give
     * deltaSteps 30. A drop such as 5000 to 12 after a day change gives 0 and moves the baseline
     * to 12.
     */
    internal fun onServiceSensorChanged(context: Context, raw: Float, now: Long): Int {
      rememberAppContext(context)
      val snapshotJson = buildSnapshotJsonFromObservation(context, raw, now)
      val snapshot = JSONObject(snapshotJson)
      val totalSteps = snapshot.optInt("steps", 0)
      // Without a subscriber the reading is still saved, but the baseline is left unchanged.
      if (updatesOnChange != null) {
        val deltaSteps = lastEmittedSteps?.let { previous ->
          if (totalSteps > previous) totalSteps - previous else 0
        } ?: 0
        lastEmittedSteps = totalSteps
        val changeJson = snapshotToChangeJson(snapshotJson, deltaSteps)
        // updatesOnChange is read again when the block runs, so a stopUpdates in between
        // suppresses the event.
        dispatchMain { updatesOnChange?.invoke(changeJson) }
      }
      return totalSteps
    }

    private fun rememberAppContext(context: Context) {
      // Stores the application context, which the no-argument stopUpdates needs to stop the
      // service.
      appContext = context.applicationContext
    }

    private fun startUpdatesService(context: Context, notificationStyle: String) {
      val intent = Intent(context.applicationContext, StepCounterForegroundService::class.java).apply {
        action = ACTION_START_UPDATES
        putExtra(EXTRA_NOTIFICATION_STYLE, notificationStyle)
      }
      context.applicationContext.startForegroundService(intent)
    }

    private fun notificationChannelIdForStyle(style: String): String {
      // Only the visible style gets its own channel; silent and none share the silent channel.
      return if (style == NOTIFICATION_STYLE_VISIBLE) {
        NOTIFICATION_CHANNEL_ID
      } else {
        NOTIFICATION_CHANNEL_ID_SILENT
      }
    }

    internal fun readNotificationStyle(context: Context): String {
      // A missing or unknown stored value is read as silent.
      return when (prefs(context).getString(KEY_NOTIFICATION_STYLE, null)) {
        NOTIFICATION_STYLE_VISIBLE -> NOTIFICATION_STYLE_VISIBLE
        NOTIFICATION_STYLE_NONE -> NOTIFICATION_STYLE_NONE
        else -> NOTIFICATION_STYLE_SILENT
      }
    }

    private fun clearPendingQuery(unregisterListener: Boolean) {
      // Removes the pending timeout, optionally unregisters the listener, and nulls all query
      // fields, including both callbacks.
      queryTimeoutRunnable?.let { runnable ->
        queryHandler?.removeCallbacks(runnable)
      }
      if (unregisterListener) {
        try {
          querySensorManager?.unregisterListener(queryListener)
        } catch (error: Throwable) {
          log("clearPendingQuery unregister error: ${error.message ?: error}")
        }
      }
      querySensorManager = null
      queryListener = null
      queryHandler = null
      queryTimeoutRunnable = null
      queryOnSuccess = null
      queryOnError = null
    }

    private fun clearUpdateCallbacks() {
      updatesOnChange = null
      updatesOnError = null
      lastEmittedSteps = null
    }

    private fun completeQuerySuccess(rawJson: String, unregisterListener: Boolean) {
      // The callback is captured before clearPendingQuery nulls it; if it is already null the
      // result is logged and dropped.
      val callback = queryOnSuccess
      clearPendingQuery(unregisterListener)
      if (callback == null) {
        log("completeQuerySuccess dropped: callback missing")
        return
      }
      dispatchMain { callback(rawJson) }
    }

    private fun completeQueryError(message: String, unregisterListener: Boolean) {
      // Same capture-then-clear order as completeQuerySuccess, for the error callback.
      val callback = queryOnError
      clearPendingQuery(unregisterListener)
      if (callback == null) {
        log("completeQueryError dropped: callback missing message=$message")
        return
      }
      dispatchMain { callback(message) }
    }

    private fun emitCurrentSnapshot(context: Context) {
      // Emits a change with deltaSteps 0 and sets the baseline to the emitted total, so the next
      // service change is measured from it. With no cache and no saved record nothing is emitted
      // and the baseline is left as it is.
      val now = System.currentTimeMillis()
      val raw = lastRawValue
      if (serviceActive && raw != null) {
        // Runs the cached raw value through observeRaw again, which also updates the saved state
        // with the current time.
        val snapshot = buildSnapshotJsonFromObservation(context, raw, now)
        val totalSteps = JSONObject(snapshot).optInt("steps", 0)
        lastEmittedSteps = totalSteps
        dispatchMain { updatesOnChange?.invoke(snapshotToChangeJson(snapshot, 0)) }
        return
      }

      val persisted = buildPersistedTodaySnapshotJson(
        context,
        now,
        StepCounterAccumulatorCore.NOTE_PERSISTED_SNAPSHOT
      )
      if (persisted != null) {
        val totalSteps = JSONObject(persisted).optInt("steps", 0)
        lastEmittedSteps = totalSteps
        dispatchMain { updatesOnChange?.invoke(snapshotToChangeJson(persisted, 0)) }
      }
    }

    internal fun buildSnapshotJsonFromObservation(context: Context, raw: Float, now: Long): String {
      // Has side effects: it saves the reading before building the snapshot from the updated day
      // record.
      val day = observeRaw(context, raw, now)
      return buildSnapshotJsonFromRecord(day, now, null)
    }

    private fun observeRaw(context: Context, raw: Float, now: Long): StepCounterAccumulatorCore.DayRecord {
      // Loads the stored state, lets the accumulator core combine it with the new raw value, then
      // writes both records back and updates lastRawValue.
      val prefs = prefs(context)
      val today = dayKey(now)
      val globalState = loadGlobalState(prefs)
      // The previous day is derived from the stored lastSeenAt only when a raw value was stored;
      // otherwise it is null.
      val lastSeenDay = if (globalState.hasLastRaw()) dayKey(globalState.lastSeenAt) else null
      val todayRecord = loadDayRecord(prefs, today)
      val result = StepCounterAccumulatorCore.observeRaw(
        raw,
        now,
        bootMarker(now),
        startOfDayMillis(now),
        today,
        lastSeenDay,
        globalState,
        todayRecord
      )

      // Both writes use apply, so they are asynchronous; later reads in this process still see the
      // new values.
      saveDayRecord(prefs, result.dayRecord)
      saveGlobalState(prefs, result.globalState)
      lastRawValue = raw
      // Runs on every observation, but only writes when a stale record is found.
      cleanupOldRecords(prefs, today, now)
      log("observeRaw day=${result.dayRecord.day} steps=${result.dayRecord.steps} accurate=${result.dayRecord.isAccurate}")
      return result.dayRecord
    }

    private fun buildPersistedTodaySnapshotJson(
      context: Context,
      now: Long,
      extraNote: String? = null
    ): String? {
      val prefs = prefs(context)
      val today = dayKey(now)
      val day = loadDayRecord(prefs, today) ?: return null
      // The start time is local midnight of the record's day string, falling back to now if the
      // string cannot be parsed.
      val snapshot = StepCounterAccumulatorCore.buildPersistedSnapshot(day, startOfDayMillis(parseDayToMillis(day.day, now)), extraNote)
      return snapshotToJson(snapshot)
    }

    private fun buildSnapshotJsonFromRecord(
      day: StepCounterAccumulatorCore.DayRecord,
      now: Long,
      extraNote: String?
    ): String {
      val snapshot = StepCounterAccumulatorCore.buildSnapshotForRecord(
        day,
        startOfDayMillis(parseDayToMillis(day.day, now)),
        now,
        extraNote
      )
      return snapshotToJson(snapshot)
    }

    private fun snapshotToJson(snapshot: StepCounterAccumulatorCore.SnapshotResult): String {
      // Null fields are written as JSONObject.NULL, so every key is always present in the output.
      val json = JSONObject()
      json.put("steps", snapshot.steps)
      json.put("startTime", snapshot.startTime)
      json.put("endTime", snapshot.endTime)
      if (snapshot.trackedFromTime != null) {
        json.put("trackedFromTime", snapshot.trackedFromTime)
      } else {
        json.put("trackedFromTime", JSONObject.NULL)
      }
      json.put("isAccurate", snapshot.isAccurate)
      if (snapshot.note != null) {
        json.put("note", snapshot.note)
      } else {
        json.put("note", JSONObject.NULL)
      }
      return json.toString()
    }

    private fun snapshotToChangeJson(snapshotJson: String, deltaSteps: Int): String {
      // Turns a snapshot into a change event: steps becomes totalSteps and endTime becomes
      // timestamp. If endTime is absent the current time is used.
      val snapshot = JSONObject(snapshotJson)
      val json = JSONObject()
      json.put("totalSteps", snapshot.optInt("steps", 0))
      json.put("deltaSteps", deltaSteps)
      json.put("timestamp", snapshot.optLong("endTime", System.currentTimeMillis()))
      if (snapshot.has("trackedFromTime") && !snapshot.isNull("trackedFromTime")) {
        json.put("trackedFromTime", snapshot.optLong("trackedFromTime"))
      } else {
        json.put("trackedFromTime", JSONObject.NULL)
      }
      json.put("isAccurate", snapshot.optBoolean("isAccurate", false))
      if (snapshot.has("note") && !snapshot.isNull("note")) {
        json.put("note", snapshot.optString("note"))
      } else {
        json.put("note", JSONObject.NULL)
      }
      return json.toString()
    }

    private fun loadGlobalState(prefs: SharedPreferences): StepCounterAccumulatorCore.GlobalState {
      // Without stored state this gives hasLastRaw false and zero for every number.
      return StepCounterAccumulatorCore.GlobalState(
        prefs.getBoolean(KEY_GLOBAL_HAS_LAST_RAW, false),
        prefs.getFloat(KEY_GLOBAL_LAST_RAW, 0f),
        prefs.getLong(KEY_GLOBAL_LAST_SEEN_AT, 0L),
        prefs.getLong(KEY_GLOBAL_BOOT_MARKER, 0L)
      )
    }

    private fun saveGlobalState(prefs: SharedPreferences, state: StepCounterAccumulatorCore.GlobalState) {
      prefs.edit()
        .putBoolean(KEY_GLOBAL_HAS_LAST_RAW, state.hasLastRaw())
        .putFloat(KEY_GLOBAL_LAST_RAW, state.lastRaw)
        .putLong(KEY_GLOBAL_LAST_SEEN_AT, state.lastSeenAt)
        .putLong(KEY_GLOBAL_BOOT_MARKER, state.bootMarker)
        .apply()
    }

    private fun loadDayRecord(
      prefs: SharedPreferences,
      day: String
    ): StepCounterAccumulatorCore.DayRecord? {
      // Whether the steps key is present decides if a record exists; the other fields fall back to
      // zero, false or null.
      val stepsKey = dayKey(day, "steps")
      if (!prefs.contains(stepsKey)) {
        return null
      }
      return StepCounterAccumulatorCore.DayRecord(
        day,
        prefs.getInt(stepsKey, 0),
        prefs.getLong(dayKey(day, "tracked_from"), 0L),
        prefs.getLong(dayKey(day, "first_seen_at"), 0L),
        prefs.getLong(dayKey(day, "last_updated_at"), 0L),
        prefs.getBoolean(dayKey(day, "accurate"), false),
        prefs.getString(dayKey(day, "note"), null)
      )
    }

    private fun saveDayRecord(prefs: SharedPreferences, day: StepCounterAccumulatorCore.DayRecord) {
      prefs.edit()
        .putInt(dayKey(day.day, "steps"), day.steps)
        .putLong(dayKey(day.day, "tracked_from"), day.trackedFromTime)
        .putLong(dayKey(day.day, "first_seen_at"), day.firstSeenAt)
        .putLong(dayKey(day.day, "last_updated_at"), day.lastUpdatedAt)
        .putBoolean(dayKey(day.day, "accurate"), day.isAccurate)
        .putString(dayKey(day.day, "note"), day.note)
        .apply()
    }

    private fun cleanupOldRecords(prefs: SharedPreferences, keepDay: String, now: Long) {
      // Removes records from 8 to 30 days before today's midnight, so the last seven days are
      // kept. A record older than 30 days is never removed by this loop.
      val todayStart = startOfDayMillis(now)
      val editor = prefs.edit()
      var cleaned = false
      for (offset in 8..30) {
        // Each offset subtracts whole days of 86,400,000 ms; for example, offset 8 is 691,200,000
        // ms before midnight.
        val day = dayKey(todayStart - offset * 24L * 60L * 60L * 1000L)
        if (day == keepDay) {
          continue
        }
        val stepsKey = dayKey(day, "steps")
        if (prefs.contains(stepsKey)) {
          editor.remove(stepsKey)
          editor.remove(dayKey(day, "tracked_from"))
          editor.remove(dayKey(day, "first_seen_at"))
          editor.remove(dayKey(day, "last_updated_at"))
          editor.remove(dayKey(day, "accurate"))
          editor.remove(dayKey(day, "note"))
          cleaned = true
        }
      }
      // Writes to the preferences only when at least one record was removed.
      if (cleaned) {
        editor.apply()
      }
    }

    private fun prefs(context: Context): SharedPreferences {
      return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun dayKey(timeMillis: Long): String {
      // Formats in the device's default time zone, so day keys follow local dates; a new formatter
      // is made on each call.
      val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
      return formatter.format(Date(timeMillis))
    }

    private fun dayKey(day: String, suffix: String): String {
      return "day_${day}_${suffix}"
    }

    /**
     * Parses a day key to local midnight, or returns the fallback if parsing fails.
     */
    private fun parseDayToMillis(day: String, fallback: Long): Long {
      val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
      return try {
        formatter.parse(day)?.time ?: fallback
      } catch (_: Throwable) {
        fallback
      }
    }

    /**
     * Truncates to local midnight by formatting to a date and parsing it back.
     */
    private fun startOfDayMillis(timeMillis: Long): Long {
      val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
      val dayText = formatter.format(Date(timeMillis))
      return try {
        formatter.parse(dayText)?.time ?: timeMillis
      } catch (_: Throwable) {
        timeMillis
      }
    }

    /**
     * Wall-clock time minus time since boot, an estimate of when the device booted that goes to
     * the accumulator core with each reading.
     */
    private fun bootMarker(now: Long): Long = now - SystemClock.elapsedRealtime()

    /**
     * Runs the block at once when already on the main thread, otherwise posts it to the main
     * looper.
     */
    private fun dispatchMain(block: () -> Unit) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
      } else {
        Handler(Looper.getMainLooper()).post(block)
      }
    }

    /**
     * Logging is off until setLogEnabled(true) is called.
     */
    internal fun log(message: String) {
      if (logEnabled) {
        Log.d(TAG, message)
      }
    }
  }
}
