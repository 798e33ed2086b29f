/*
 * Exposes step counting on Android through two engines, Health Connect and the device step sensor,
 * with a strategy string choosing between them. Each call first detects which engines are
 * available. It then orders them by strategy and operation, checks authorization for each, and
 * uses the first one that is ready. Results and errors go back through success, fail and complete
 * callbacks, or through onChange for live updates. Authorization requests ask for the step
 * permission and then the notification permission, re-reading the real status after each prompt.
 * The module-level logEnabled flag gates all logging, and the ByJs functions adapt JSON option
 * objects from the JS bridge into the typed calls.
 */
package uts.sdk.modules.hansStepCounter

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.isFinite
import io.dcloud.uts.isNaN
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * UTS Package - HBuilderX UTS 插件 (Android端)
 * 
 * 计步管理器
 * - 支持全局日志开关（默认关闭）
 * - 提供授权、查询、实时监听、跳转系统设置等能力
 * - 支持五种引擎策略：auto / preferHealthConnect / preferSensor / healthConnectOnly / sensorOnly
 * - 支持 healthConnect / sensor 双引擎统一 API
 */

// ============ 类型定义 ============

typealias StepCounterStrategy = String // "auto" | "preferHealthConnect" | "preferSensor" | "healthConnectOnly" | "sensorOnly"
typealias StepCountStrategy = StepCounterStrategy
/**
 * The engine strings compared throughout are exactly "healthConnect" and "sensor";
 * getAvailableEnginesInternal never produces any other value.
 */
typealias CounterEngine = String // "healthConnect" | "sensor"
typealias CounterEngineList = UTSArray<CounterEngine>
typealias StepCounterOperation = String // "query" | "updates"
typealias StepCounterNotificationStyle = String // "silent" | "visible" | "none"
typealias StepCounterAuthorizationStatus = String // "authorized" | "notDetermined" | "denied" | "unsupported"
typealias StepCountPlatform = String // "android"
typealias StepCountSource = String // "healthConnect" | "sensor"
typealias StepCountResolvedEngine = CounterEngine

// ============ 常量定义 ============

// 模块标识
internal val UniErrorSubject = "hans-step-counter"

// 全局日志开关
internal var logEnabled: Boolean = false

// 错误码表
internal val StepCounterErrors = Map<Number, String>(
  _uA(
    _uA(9011001, "current platform is not supported"),
    _uA(9011002, "step counter sensor is not available on this device"),
    _uA(9011003, "activity recognition permission is not granted"),
    _uA(9011004, "motion and fitness access is restricted or unavailable"),
    _uA(9011005, "invalid step counter options"),
    _uA(9011006, "failed to start step counter updates"),
    _uA(9011007, "failed to query step count"),
    _uA(9011008, "step counter internal error"),
    _uA(9011009, "health connect is not installed or requires update"),
    _uA(9011010, "health connect sync is disabled or permission denied"),
    _uA(9011011, "invalid step count time range"),
    _uA(9011012, "step count range query is not supported on this platform or engine"),
  )
)

/**
 * Runtime permission checked and requested for the sensor engine, only when isPermissionRequired
 * reports true.
 */
internal val STEP_PERMISSION = "android.permission.ACTIVITY_RECOGNITION"
/**
 * The notification permission only comes into play when the sensor engine is in the available
 * list, as makeAuthResult decides.
 */
internal val NOTIFICATION_PERMISSION = "android.permission.POST_NOTIFICATIONS"

// ============ 日志工具 ============

internal fun dlog(tag: String, payload: Any? = null) {
  // The flag is checked before anything else, so with logging off no payload is ever stringified.
  if (!logEnabled) return
  try {
    if (payload == null) {
      console.log("[" + UniErrorSubject + "] " + tag)
    } else {
      console.log("[" + UniErrorSubject + "] " + tag + " " + JSON.stringify(payload))
    }
  } catch (_: Throwable) {
    // If stringifying the payload throws, the tag alone is logged, and a second failure is
    // swallowed so logging itself never throws.
    try { console.log("[" + UniErrorSubject + "] " + tag) } catch (_: Throwable) {}
  }
}

/**
 * Takes Any? so optional success, fail and complete fields can be passed directly; null is a
 * no-op, and a throw from the cast or the callback is logged rather than propagated, so a throwing
 * fail callback still lets complete run afterwards.
 */
internal fun safeInvoke(fnAny: Any?, res: Any) {
  if (fnAny == null) return
  try {
    val fn = fnAny as (Any) -> Unit
    fn(res)
  } catch (e: Throwable) {
    dlog("callback-error", e)
  }
}

// ============ Context 获取 ============

internal fun getUniActivityOrNull(): Activity? {
  // Any throw from the lookup becomes null; callers treat a null activity as unable to prompt,
  // which leads to a denied status, an early return or an error callback.
  try {
    return UTSAndroid.getUniActivity()
  } catch (e: Throwable) {
    return null
  }
}

/**
 * Same pattern for the application context; a null context makes engine detection return an empty
 * list, so nothing is supported.
 */
internal fun getAppContextOrNull(): Context? {
  try {
    return UTSAndroid.getAppContext()
  } catch (e: Throwable) {
    return null
  }
}

// ============ 参数归一化 ============

// 归一化策略参数（默认auto）
internal fun normalizeStrategy(strategy: StepCounterStrategy? = null): StepCounterStrategy {
  // Matching is exact, so null, unknown values and wrong casing all map to "auto"; for example
  // "SensorOnly" becomes "auto".
  if (strategy == "preferHealthConnect") return "preferHealthConnect"
  if (strategy == "preferSensor") return "preferSensor"
  if (strategy == "healthConnectOnly") return "healthConnectOnly"
  if (strategy == "sensorOnly") return "sensorOnly"
  return "auto"
}

// 归一化通知样式（默认silent）
internal fun normalizeNotificationStyle(style: StepCounterNotificationStyle? = null): StepCounterNotificationStyle {
  // Null and unknown styles fall back to "silent"; the result is handed to
  // StepCounterNative.startUpdates.
  if (style == "visible") return "visible"
  if (style == "none") return "none"
  return "silent"
}

// Android 10+ 需要 ACTIVITY_RECOGNITION 运行时权限
internal fun isPermissionRequired(): Boolean {
  // If reading the SDK level throws, the permission is treated as required, which then demands a
  // granted status before the sensor is used.
  return try {
    Build.VERSION.SDK_INT >= 29
  } catch (_: Throwable) {
    true
  }
}

// Android 13+ 需要 POST_NOTIFICATIONS 运行时权限
internal fun isNotificationPermissionRequired(): Boolean {
  // Same fallback to true when the SDK level can't be read.
  return try {
    Build.VERSION.SDK_INT >= 33
  } catch (_: Throwable) {
    true
  }
}

// ============ 引擎可用性检测 ============

internal fun hasEngine(engines: UTSArray<CounterEngine>, engine: CounterEngine): Boolean {
  // Linear membership test comparing strings by value, so list order and duplicates do not affect
  // the answer.
  var i: Number = 0
  while (i < engines.length) {
    if (engines[i] == engine) return true
    i++
  }
  return false
}

/**
 * Health Connect is probed before the sensor, so a device with both yields ["healthConnect",
 * "sensor"]; a throw from either probe only drops that engine, and a null context yields an empty
 * list, which isStepCounterSupported reports as false.
 */
internal fun getAvailableEnginesInternal(context: Context?): UTSArray<CounterEngine> {
  val engines = UTSArray<CounterEngine>()
  if (context != null) {
    try {
      if (HealthConnectEngine.isAvailable(context)) {
        engines.push("healthConnect")
      }
    } catch (e: Throwable) {
      dlog("getAvailableEngines:healthConnect-error", e)
    }

    try {
      if (StepCounterNative.isStepCounterSupported(context)) {
        engines.push("sensor")
      }
    } catch (e: Throwable) {
      dlog("getAvailableEngines:sensor-error", e)
    }
  }
  return engines
}

// ============ 引擎优先级 ============

internal fun buildExecutionPriority(strategy: StepCounterStrategy, operation: StepCounterOperation): CounterEngineList {
  // Gives the order getAuthorizationStatusForStrategy tries engines in, without checking
  // availability. For "updates", healthConnectOnly yields only healthConnect, which
  // supportsEngineOperation then skips, so the status falls to the unsupported result;
  // preferHealthConnect lists healthConnect first, but only the sensor can pass that check.
  val engines = UTSArray<CounterEngine>()

  if (operation == "updates") {
    // 实时监听仅支持 sensor
    if (strategy == "healthConnectOnly") {
      engines.push("healthConnect")
      return engines
    }
    if (strategy == "preferHealthConnect") {
      engines.push("healthConnect")
      engines.push("sensor")
      return engines
    }
    engines.push("sensor")
    return engines
  }

  // For queries, auto and preferHealthConnect both fall through to healthConnect then sensor; only
  // preferSensor puts the sensor first.
  if (strategy == "healthConnectOnly") { engines.push("healthConnect"); return engines }
  if (strategy == "sensorOnly") { engines.push("sensor"); return engines }
  if (strategy == "preferSensor") { engines.push("sensor"); engines.push("healthConnect"); return engines }
  engines.push("healthConnect")
  engines.push("sensor")
  return engines
}

/**
 * Unlike the query order, the default here puts the sensor first: auto and preferSensor both give
 * ["sensor", "healthConnect"].
 */
internal fun buildAuthorizationPriority(strategy: StepCounterStrategy): CounterEngineList {
  val engines = UTSArray<CounterEngine>()
  if (strategy == "healthConnectOnly") { engines.push("healthConnect"); return engines }
  if (strategy == "sensorOnly") { engines.push("sensor"); return engines }
  if (strategy == "preferHealthConnect") { engines.push("healthConnect"); engines.push("sensor"); return engines }
  engines.push("sensor")
  engines.push("healthConnect")
  return engines
}

internal fun selectAuthorizationTargetEngine(
  strategy: StepCounterStrategy,
  availableEngines: UTSArray<CounterEngine>
): CounterEngine? {
  // Returns the first engine in authorization order that is available, or null when none is; for
  // example auto with only Health Connect present yields "healthConnect".
  val priority = buildAuthorizationPriority(strategy)
  var i: Number = 0
  while (i < priority.length) {
    val engine = priority[i]
    if (hasEngine(availableEngines, engine)) return engine
    i++
  }
  return null
}

internal fun supportsEngineOperation(engine: CounterEngine, operation: StepCounterOperation): Boolean {
  // Only "updates" is restricted, to the sensor; "query" and any other operation are allowed on
  // either engine.
  if (operation == "updates") return engine == "sensor"
  return true
}

// ============ 授权状态构建 ============

internal fun getNotificationPermissionStatus(
  activity: Activity?,
  permissionRequired: Boolean,
  permissionDeclared: Boolean
): StepCounterAuthorizationStatus {
  // Not required (no sensor, or below SDK 33) counts as authorized. A missing activity or an
  // undeclared permission gives denied without checking the grant. A declared but ungranted
  // permission gives notDetermined, and a throw from the check gives denied.
  if (!permissionRequired) return "authorized"
  if (activity == null || !permissionDeclared) return "denied"
  try {
    val granted = UTSAndroid.checkSystemPermissionGranted(activity, _uA(NOTIFICATION_PERMISSION))
    if (granted) return "authorized"
    return "notDetermined"
  } catch (e: Throwable) {
    dlog("getNotificationPermissionStatus:error", e)
    return "denied"
  }
}

internal fun makeAuthResult(
  status: StepCounterAuthorizationStatus,
  isSupported: Boolean,
  permissionRequired: Boolean,
  permissionDeclared: Boolean,
  requestedStrategy: StepCounterStrategy,
  resolvedEngine: CounterEngine?,
  availableEngines: UTSArray<CounterEngine>,
  doNotAskAgain: Boolean? = null,
  notificationDoNotAskAgain: Boolean? = null
): StepCounterAuthorizationResult {
  // Combines the step-permission fields computed by the caller with notification fields looked up
  // fresh here. The notification fields depend on whether the sensor is in availableEngines, not
  // on resolvedEngine; without a sensor they read not required, not declared, "unsupported",
  // notifications disabled and a null channel flag.
  val context = getAppContextOrNull()
  val activity = getUniActivityOrNull()
  val hasSensor = hasEngine(availableEngines, "sensor")
  val notificationPermissionRequired = if (hasSensor) isNotificationPermissionRequired() else false
  val notificationPermissionDeclared = if (hasSensor && context != null)
    StepCounterNative.isPermissionDeclared(context, NOTIFICATION_PERMISSION) else false
  val notificationStatus = if (hasSensor)
    getNotificationPermissionStatus(activity, notificationPermissionRequired, notificationPermissionDeclared) else "unsupported"
  val notificationsEnabled = if (hasSensor && context != null)
    StepCounterNative.areNotificationsEnabled(context) else false
  val notificationChannelEnabled: Boolean? = if (hasSensor && context != null)
    StepCounterNative.isNotificationChannelEnabled(context) else null

  return StepCounterAuthorizationResult(
    status = status,
    platform = "android",
    isSupported = isSupported,
    resolvedEngine = resolvedEngine,
    requestedStrategy = requestedStrategy,
    availableEngines = availableEngines,
    permissionRequired = permissionRequired,
    permissionDeclared = permissionDeclared,
    doNotAskAgain = doNotAskAgain,
    notificationPermissionRequired = notificationPermissionRequired,
    notificationPermissionDeclared = notificationPermissionDeclared,
    notificationStatus = notificationStatus,
    notificationDoNotAskAgain = notificationDoNotAskAgain,
    notificationsEnabled = notificationsEnabled,
    notificationChannelEnabled = notificationChannelEnabled
  )
}

internal fun copyAuthResultWithDoNotAskAgain(
  res: StepCounterAuthorizationResult,
  doNotAskAgain: Boolean?,
  notificationDoNotAskAgain: Boolean?
): StepCounterAuthorizationResult {
  // Rebuilds the result field by field, replacing only the two doNotAskAgain flags; every other
  // field is copied from res and not re-queried.
  return StepCounterAuthorizationResult(
    status = res.status,
    platform = res.platform,
    isSupported = res.isSupported,
    resolvedEngine = res.resolvedEngine,
    requestedStrategy = res.requestedStrategy,
    availableEngines = res.availableEngines,
    permissionRequired = res.permissionRequired,
    permissionDeclared = res.permissionDeclared,
    doNotAskAgain = doNotAskAgain,
    notificationPermissionRequired = res.notificationPermissionRequired,
    notificationPermissionDeclared = res.notificationPermissionDeclared,
    notificationStatus = res.notificationStatus,
    notificationDoNotAskAgain = notificationDoNotAskAgain,
    notificationsEnabled = res.notificationsEnabled,
    notificationChannelEnabled = res.notificationChannelEnabled
  )
}

internal fun buildUnsupportedAuthResult(
  requestedStrategy: StepCounterStrategy,
  resolvedEngine: CounterEngine?,
  availableEngines: UTSArray<CounterEngine>
): StepCounterAuthorizationResult {
  val context = getAppContextOrNull()
  // Every branch reports "unsupported" with isSupported false. The permission fields differ by
  // engine: the sensor reports its real requirement and declaration, healthConnect reports both as
  // true, and no engine reports both false with a null resolvedEngine.
  if (resolvedEngine == "sensor") {
    val declared = if (context != null) StepCounterNative.isPermissionDeclared(context, STEP_PERMISSION) else false
    return makeAuthResult("unsupported", false, isPermissionRequired(), declared, requestedStrategy, resolvedEngine, availableEngines)
  }
  if (resolvedEngine == "healthConnect") {
    return makeAuthResult("unsupported", false, true, true, requestedStrategy, resolvedEngine, availableEngines)
  }
  return makeAuthResult("unsupported", false, false, false, requestedStrategy, null, availableEngines)
}

internal fun getHealthConnectAuthResult(
  context: Context?,
  requestedStrategy: StepCounterStrategy,
  availableEngines: UTSArray<CounterEngine>,
  doNotAskAgain: Boolean? = null,
  notificationDoNotAskAgain: Boolean? = null
): StepCounterAuthorizationResult {
  // A null context or an unavailable engine short-circuits to unsupported before Health Connect is
  // queried.
  if (context == null || !hasEngine(availableEngines, "healthConnect")) {
    return buildUnsupportedAuthResult(requestedStrategy, "healthConnect", availableEngines)
  }
  try {
    val sdkStatus = HealthConnectEngine.getSdkStatus(context)
    // Any SDK status other than SDK_AVAILABLE is also reported as unsupported.
    if (sdkStatus != HealthConnectClient.SDK_AVAILABLE) {
      return buildUnsupportedAuthResult(requestedStrategy, "healthConnect", availableEngines)
    }
    val granted = HealthConnectEngine.checkPermissions(context)
    // The permission fields are fixed to true for Health Connect; a missing grant gives
    // notDetermined, while a throw below gives denied with isSupported still true.
    return makeAuthResult(
      if (granted) "authorized" else "notDetermined",
      true, true, true,
      requestedStrategy, "healthConnect", availableEngines,
      doNotAskAgain, notificationDoNotAskAgain
    )
  } catch (e: Throwable) {
    dlog("getHealthConnectAuthResult:error", e)
    return makeAuthResult(
      "denied", true, true, true,
      requestedStrategy, "healthConnect", availableEngines,
      doNotAskAgain, notificationDoNotAskAgain
    )
  }
}

internal fun getSensorAuthResult(
  context: Context?,
  activity: Activity?,
  requestedStrategy: StepCounterStrategy,
  availableEngines: UTSArray<CounterEngine>,
  doNotAskAgain: Boolean? = null,
  notificationDoNotAskAgain: Boolean? = null
): StepCounterAuthorizationResult {
  val permissionRequired = isPermissionRequired()
  // The declaration is read even when the sensor is missing, so the unsupported result still
  // reports it.
  val permissionDeclared = if (context != null) StepCounterNative.isPermissionDeclared(context, STEP_PERMISSION) else false

  // Checks run in this order: missing engine gives unsupported, permission not required gives
  // authorized, no activity or undeclared permission gives denied, and otherwise the live grant
  // decides between authorized and notDetermined.
  if (!hasEngine(availableEngines, "sensor")) {
    return makeAuthResult(
      "unsupported", false,
      permissionRequired, permissionDeclared,
      requestedStrategy, "sensor", availableEngines,
      doNotAskAgain, notificationDoNotAskAgain
    )
  }

  if (!permissionRequired) {
    return makeAuthResult(
      "authorized", true,
      false, permissionDeclared,
      requestedStrategy, "sensor", availableEngines,
      doNotAskAgain, notificationDoNotAskAgain
    )
  }

  // The grant is not checked on this path, so an already granted permission is still reported as
  // denied when the activity is null.
  if (activity == null || !permissionDeclared) {
    return makeAuthResult(
      "denied", true, true,
      permissionDeclared,
      requestedStrategy, "sensor", availableEngines,
      doNotAskAgain, notificationDoNotAskAgain
    )
  }

  try {
    val granted = UTSAndroid.checkSystemPermissionGranted(activity, _uA(STEP_PERMISSION))
    return makeAuthResult(
      if (granted) "authorized" else "notDetermined",
      true, true, true,
      requestedStrategy, "sensor", availableEngines,
      doNotAskAgain, notificationDoNotAskAgain
    )
  } catch (e: Throwable) {
    dlog("getSensorAuthResult:error", e)
    return makeAuthResult(
      "denied", true, true, permissionDeclared,
      requestedStrategy, "sensor", availableEngines,
      doNotAskAgain, notificationDoNotAskAgain
    )
  }
}

internal fun getAuthResultForEngine(
  engine: CounterEngine,
  requestedStrategy: StepCounterStrategy,
  availableEngines: UTSArray<CounterEngine>,
  doNotAskAgain: Boolean? = null,
  notificationDoNotAskAgain: Boolean? = null
): StepCounterAuthorizationResult {
  // Context and activity are read fresh on every call; any engine string other than
  // "healthConnect" takes the sensor path.
  val context = getAppContextOrNull()
  val activity = getUniActivityOrNull()
  if (engine == "healthConnect") {
    return getHealthConnectAuthResult(context, requestedStrategy, availableEngines, doNotAskAgain, notificationDoNotAskAgain)
  }
  return getSensorAuthResult(context, activity, requestedStrategy, availableEngines, doNotAskAgain, notificationDoNotAskAgain)
}

internal fun isAuthorizationReady(res: StepCounterAuthorizationResult): Boolean {
  // Ready means supported and either no permission needed or authorized; for example a supported
  // result with permissionRequired false is ready whatever its status.
  if (!res.isSupported) return false
  if (!res.permissionRequired) return true
  return res.status == "authorized"
}

internal fun getAuthorizationStatusForStrategy(
  strategyInput: StepCounterStrategy? = null,
  operation: StepCounterOperation = "query"
): StepCounterAuthorizationResult {
  // Walks the execution order: unavailable engines are skipped, the first available one is
  // remembered even if it can't run the operation, and the first ready result wins. Otherwise the
  // first not-ready result is returned. Example: an auto query with both engines, Health Connect
  // not granted and the sensor granted, records Health Connect as not ready and then returns the
  // sensor result.
  val strategy = normalizeStrategy(strategyInput)
  val availableEngines = getAvailableEnginesInternal(getAppContextOrNull())
  val executionPriority = buildExecutionPriority(strategy, operation)
  var firstResolvedEngine: CounterEngine? = null
  var firstUnreadyAuth: StepCounterAuthorizationResult? = null

  var i: Number = 0
  while (i < executionPriority.length) {
    val engine = executionPriority[i]
    if (!hasEngine(availableEngines, engine)) { i++; continue }
    if (firstResolvedEngine == null) firstResolvedEngine = engine
    if (!supportsEngineOperation(engine, operation)) { i++; continue }
    val auth = getAuthResultForEngine(engine, strategy, availableEngines)
    if (isAuthorizationReady(auth)) return auth
    if (firstUnreadyAuth == null) firstUnreadyAuth = auth
    i++
  }

  if (firstUnreadyAuth != null) return firstUnreadyAuth
  // Reached when no available engine supports the operation, for example updates with
  // healthConnectOnly; firstResolvedEngine then decides which unsupported shape is built.
  return buildUnsupportedAuthResult(strategy, firstResolvedEngine, availableEngines)
}

// ============ JSON 解析工具 ============

internal fun getAnyString(json: UTSJSONObject, key: String): String? {
  // Non-string values are converted with toString(10); missing keys and any error give null.
  try {
    val v = json.getAny(key)
    if (v == null) return null
    if (UTSAndroid.`typeof`(v) == "string") return v as String
    return v.toString(10)
  } catch (_: Throwable) {
    return null
  }
}

internal fun getAnyNumber(json: UTSJSONObject, key: String, def: Number = 0): Number {
  try {
    // A missing key returns def without calling getNumber, and a failed read also returns def, so
    // fields such as steps default to 0.
    if (json.getAny(key) == null) return def
    return json.getNumber(key, def)
  } catch (_: Throwable) {
    return def
  }
}

internal fun getAnyNullableNumber(json: UTSJSONObject, key: String): Number? {
  try {
    // Tells absent (null) apart from present; a present value is read with 0 as getNumber's
    // default.
    if (json.getAny(key) == null) return null
    return json.getNumber(key, 0)
  } catch (_: Throwable) {
    return null
  }
}

internal fun getAnyBoolean(json: UTSJSONObject, key: String, def: Boolean = false): Boolean {
  // Accepts a boolean, a number (any non-zero is true, so 2 is true and 0 false) or the exact
  // string "true"; the strings "TRUE" and "1" give false, and other types give def.
  try {
    val v = json.getAny(key)
    if (v == null) return def
    if (UTSAndroid.`typeof`(v) == "boolean") return v as Boolean
    if (UTSAndroid.`typeof`(v) == "number") return !(v as Number).numberEquals(0)
    if (UTSAndroid.`typeof`(v) == "string") return (v as String) == "true"
    return def
  } catch (_: Throwable) {
    return def
  }
}

internal fun parseJsonObject(raw: String): UTSJSONObject {
  // Malformed JSON yields an empty object, so every field then takes its default: 0 steps and
  // times, null trackedFromTime, false isAccurate and null note.
  return try {
    UTSJSONObject(JSON.parse(raw))
  } catch (_: Throwable) {
    UTSJSONObject()
  }
}

// ============ 结果解析 ============

internal fun parseStepCountResult(raw: String, requestedStrategy: StepCounterStrategy): StepCountResult {
  // Engine and source are fixed to "sensor" because this is only called from the sensor branch of
  // getTodayStepCount; the three nulls fill positional fields left unset.
  val json = parseJsonObject(raw)
  return StepCountResult(
    getAnyNumber(json, "steps"),
    getAnyNumber(json, "startTime"),
    getAnyNumber(json, "endTime"),
    "android",
    "sensor",
    "sensor",
    requestedStrategy,
    null,
    null,
    null,
    getAnyNullableNumber(json, "trackedFromTime"),
    getAnyBoolean(json, "isAccurate"),
    getAnyString(json, "note")
  )
}

internal fun parseStepCountChange(raw: String, requestedStrategy: StepCounterStrategy): StepCountChange {
  // Same fixed sensor tagging; with an empty or broken payload the totals, delta and timestamp all
  // read 0.
  val json = parseJsonObject(raw)
  return StepCountChange(
    totalSteps = getAnyNumber(json, "totalSteps"),
    deltaSteps = getAnyNumber(json, "deltaSteps"),
    timestamp = getAnyNumber(json, "timestamp"),
    platform = "android",
    resolvedEngine = "sensor",
    source = "sensor",
    requestedStrategy = requestedStrategy,
    trackedFromTime = getAnyNullableNumber(json, "trackedFromTime"),
    isAccurate = getAnyBoolean(json, "isAccurate"),
    note = getAnyString(json, "note")
  )
}

// ============ 错误回调辅助 ============

internal fun failRequestAuthorization(options: RequestAuthorizationOptions, errCode: Number, message: String? = null) {
  // fail and complete receive the same error object, fail first; safeInvoke keeps a throwing fail
  // from skipping complete.
  val err = StepCounterFailImpl(errCode = errCode, message = message)
  safeInvoke(options.fail, err)
  safeInvoke(options.complete, err)
}

internal fun completeRequestAuthorization(options: RequestAuthorizationOptions, res: Any) {
  // success and complete receive the same result object, success first.
  safeInvoke(options.success, res)
  safeInvoke(options.complete, res)
}

internal fun failGetTodayStepCount(options: GetTodayStepCountOptions, errCode: Number, message: String? = null) {
  // Same fail-then-complete order as failRequestAuthorization.
  val err = StepCounterFailImpl(errCode = errCode, message = message)
  safeInvoke(options.fail, err)
  safeInvoke(options.complete, err)
}

internal fun completeGetTodayStepCount(options: GetTodayStepCountOptions, res: Any) {
  safeInvoke(options.success, res)
  safeInvoke(options.complete, res)
}

internal fun failGetStepCountRange(options: GetStepCountRangeOptions, errCode: Number, message: String? = null) {
  // There is no success counterpart for range queries, because getStepCountRange only ever calls
  // this.
  val err = StepCounterFailImpl(errCode = errCode, message = message)
  safeInvoke(options.fail, err)
  safeInvoke(options.complete, err)
}

internal fun isInvalidTimeRange(startTime: Number, endTime: Number): Boolean {
  // Rejects NaN, infinities, negative starts and empty or reversed ranges; start 1000 with end
  // 1000 is invalid, while start 0 with end 1 is valid.
  if (startTime.isNaN()) return true
  if (!startTime.isFinite()) return true
  if (endTime.isNaN()) return true
  if (!endTime.isFinite()) return true
  if (startTime < 0) return true
  if (endTime <= startTime) return true
  return false
}

// ============ 授权请求流程 ============

internal fun requestNotificationAuthorizationIfNeeded(
  activity: Activity,
  requestedStrategy: StepCounterStrategy,
  stepDoNotAskAgain: Boolean?,
  onComplete: (StepCounterAuthorizationResult) -> Unit,
  onError: (Number, String) -> Unit
) {
  // 重新查询最新的权限状态
  val auth = getAuthResultForEngine("sensor", requestedStrategy, getAvailableEnginesInternal(getAppContextOrNull()), stepDoNotAskAgain, null)
  // No prompt is needed when notifications require no permission or are already authorized; the
  // result keeps the step flag that was passed in.
  if (!auth.notificationPermissionRequired || auth.notificationStatus == "authorized") {
    onComplete(copyAuthResultWithDoNotAskAgain(auth, stepDoNotAskAgain, auth.notificationDoNotAskAgain))
    return
  }
  // An app that does not declare the notification permission gets its step result with no
  // notification prompt.
  if (!auth.notificationPermissionDeclared) {
    // The step result is delivered as it stands, with no notification prompt.
    onComplete(copyAuthResultWithDoNotAskAgain(auth, stepDoNotAskAgain, auth.notificationDoNotAskAgain))
    return
  }

  try {
    // Both callbacks re-query the status instead of reusing auth. On grant, false is passed as the
    // notification doNotAskAgain; on deny, the flag reported by the prompt is copied over the
    // re-queried result.
    UTSAndroid.requestSystemPermission(activity, _uA(NOTIFICATION_PERMISSION), { _: Boolean, _: UTSArray<String> ->
      // 通知权限授予后，重新查询，不复用 auth 快照
      val latest = getAuthResultForEngine("sensor", requestedStrategy, getAvailableEnginesInternal(getAppContextOrNull()), stepDoNotAskAgain, false)
      dlog("requestAuthorization:notification-granted", latest)
      onComplete(latest)
    }, { doNotAskAgain: Boolean, _: UTSArray<String> ->
      // 通知权限拒绝后，重新查询获取真实状态
      val latest = getAuthResultForEngine("sensor", requestedStrategy, getAvailableEnginesInternal(getAppContextOrNull()), stepDoNotAskAgain, doNotAskAgain)
      val finalResult = copyAuthResultWithDoNotAskAgain(latest, stepDoNotAskAgain, doNotAskAgain)
      dlog("requestAuthorization:notification-denied", finalResult)
      onComplete(finalResult)
    }, true)
  } catch (e: Throwable) {
    dlog("requestAuthorization:notification-error", e)
    // Only a synchronous throw from the request reaches this; results that arrive later come
    // through the callbacks above.
    onError(9011008, "request notification authorization failed")
  }
}

internal fun requestSensorAuthorization(
  requestedStrategy: StepCounterStrategy,
  activity: Activity?,
  onComplete: (StepCounterAuthorizationResult) -> Unit,
  onError: (Number, String) -> Unit
) {
  // Starts from a fresh sensor status with no doNotAskAgain flags, and its own flags are copied
  // forward on the paths below.
  val auth = getAuthResultForEngine("sensor", requestedStrategy, getAvailableEnginesInternal(getAppContextOrNull()))
  // Each early return reports the current state without prompting. Prompting would need a
  // supported engine, an activity and a declared step permission.
  if (!auth.isSupported) { onComplete(auth); return }
  if (activity == null) { onComplete(auth); return }
  if (auth.permissionRequired && !auth.permissionDeclared) { onComplete(auth); return }

  // With the step permission already settled, the flow goes straight to the notification step,
  // which still needs the non-null activity checked above.
  if (!auth.permissionRequired || auth.status == "authorized") {
    requestNotificationAuthorizationIfNeeded(activity, requestedStrategy, auth.doNotAskAgain, onComplete, onError)
    return
  }

  try {
    // Grant moves on to the notification prompt with the step flag set to false; deny stops there,
    // skips the notification prompt and returns a re-queried status carrying the reported flag.
    UTSAndroid.requestSystemPermission(activity, _uA(STEP_PERMISSION), { _: Boolean, _: UTSArray<String> ->
      dlog("requestAuthorization:step-granted")
      requestNotificationAuthorizationIfNeeded(activity, requestedStrategy, false, onComplete, onError)
    }, { doNotAskAgain: Boolean, _: UTSArray<String> ->
      // 步数动作权限拒绝后，重新查询获取真实状态
      val latest = getAuthResultForEngine("sensor", requestedStrategy, getAvailableEnginesInternal(getAppContextOrNull()), doNotAskAgain, auth.notificationDoNotAskAgain)
      val finalResult = copyAuthResultWithDoNotAskAgain(latest, doNotAskAgain, auth.notificationDoNotAskAgain)
      dlog("requestAuthorization:step-denied", finalResult)
      onComplete(finalResult)
    }, true)
  } catch (e: Throwable) {
    dlog("requestAuthorization:sensor-error", e)
    onError(9011008, "request authorization failed")
  }
}

internal fun requestHealthConnectAuthorization(
  requestedStrategy: StepCounterStrategy,
  context: Context?,
  activity: Activity?,
  onComplete: (StepCounterAuthorizationResult) -> Unit,
  onError: (Number, String) -> Unit
) {
  // Already authorized or unsupported finishes without prompting; engine detection uses the passed
  // context rather than a fresh lookup.
  val auth = getAuthResultForEngine("healthConnect", requestedStrategy, getAvailableEnginesInternal(context))
  if (!auth.isSupported || auth.status == "authorized") {
    onComplete(auth)
    return
  }
  if (context == null || activity == null) {
    // Unlike the sensor flow, a missing activity here goes to the error callback rather than
    // returning a plain status.
    onError(9011008, "activity is required for Health Connect permission request")
    return
  }

  try {
    // The boolean passed to the callback is ignored; the reported result always comes from a fresh
    // status query.
    HealthConnectEngine.requestPermissions(context, activity) { _: Boolean ->
      // 先查询最新权限状态
      val latest = getAuthResultForEngine("healthConnect", requestedStrategy, getAvailableEnginesInternal(context))
      dlog("requestAuthorization:hc-result", latest)
      onComplete(latest)
    }
  } catch (e: Throwable) {
    dlog("requestAuthorization:hc-error", e)
    onError(9011008, "Health Connect permission request failed")
  }
}

// ============ 日志控制 API ============

/**
 * 设置日志开关
 * @default false
 */
val setLogEnabled: (Boolean) -> Unit = { enabled ->
  logEnabled = enabled
  try {
    // Native logging is toggled as well, and a throw there is ignored; the flag is set first, so
    // the confirming log line prints when logging is turned on but not when it is turned off.
    StepCounterNative.setLogEnabled(enabled)
  } catch (_: Throwable) {}
  dlog("setLogEnabled", _uO("enabled" to enabled))
}

val isLogEnabled: () -> Boolean = {
  logEnabled
}

// ============ 能力检测 API ============

/**
 * 检测计步能力是否可用
 * - 存在任一可用引擎即返回 true
 * @returns Boolean 是否支持计步
 */
val isStepCounterSupported: () -> Boolean = {
  val engines = getAvailableEnginesInternal(getAppContextOrNull())
  engines.length > 0
}

/**
 * 获取可用计步引擎列表
 * @returns UTSArray<CounterEngine> 可用引擎数组
 */
val getAvailableEngines: () -> CounterEngineList = {
  getAvailableEnginesInternal(getAppContextOrNull())
}

/**
 * 获取授权状态
 * @returns StepCounterAuthorizationResult 授权结果
 */
val getAuthorizationStatus: () -> StepCounterAuthorizationResult = {
  getAuthorizationStatusForStrategy("auto", "query")
}

// ============ 授权 API ============

/**
 * 请求授权
 * - 根据策略选择对应引擎发起授权
 * - sensor: Android 10+ 需 ACTIVITY_RECOGNITION 运行时权限
 * - auto 策略: 按 sensor → healthConnect 顺序选择第一个可用引擎
 * @param options 请求授权参数
 */
val requestAuthorization: (RequestAuthorizationOptions) -> Unit = { options ->
  val strategy = normalizeStrategy(options.strategy)
  val context = getAppContextOrNull()
  val activity = getUniActivityOrNull()
  val availableEngines = getAvailableEnginesInternal(context)
  val targetEngine = selectAuthorizationTargetEngine(strategy, availableEngines)

  if (targetEngine == null) {
    // With no available engine the unsupported result goes through success and complete, not fail.
    val auth = buildUnsupportedAuthResult(strategy, null, availableEngines)
    completeRequestAuthorization(options, auth)
  } else {
    dlog("requestAuthorization:target", _uO(
      "requestedStrategy" to strategy,
      "targetEngine" to targetEngine,
      "availableEngines" to availableEngines
    ))

    // The target comes from the authorization order, which can differ from the engine
    // getTodayStepCount later resolves; auto authorizes the sensor first, but queries try Health
    // Connect first.
    if (targetEngine == "healthConnect") {
      requestHealthConnectAuthorization(strategy, context, activity,
        { res: StepCounterAuthorizationResult -> completeRequestAuthorization(options, res) },
        { errCode: Number, msg: String -> failRequestAuthorization(options, errCode, msg) })
    } else {
      requestSensorAuthorization(strategy, activity,
        { res: StepCounterAuthorizationResult -> completeRequestAuthorization(options, res) },
        { errCode: Number, msg: String -> failRequestAuthorization(options, errCode, msg) })
    }
  }

}

// ============ 查询 API ============

/**
 * 获取今日步数
 * - 优先级: healthConnect → sensor
 * - preferSensor 反转为 sensor → healthConnect
 * - healthConnect 引擎返回 StepCountResult (engine=healthConnect)
 * @param options 查询参数
 */
val getTodayStepCount: (GetTodayStepCountOptions) -> Unit = { options ->
  dlog("getTodayStepCount:start")
  val context = getAppContextOrNull()
  if (context == null) {
    failGetTodayStepCount(options, 9011008, "app context is unavailable")
  } else {
    val strategy = normalizeStrategy(options.strategy)
    val auth = getAuthorizationStatusForStrategy(strategy, "query")

    // Unsupported maps to 9011002 and a missing permission to 9011003, both passed without a
    // message.
    if (!auth.isSupported || auth.resolvedEngine == null) {
      failGetTodayStepCount(options, 9011002)
    } else if (auth.permissionRequired && auth.status != "authorized") {
      failGetTodayStepCount(options, 9011003)
    } else {
      try {
        if (auth.resolvedEngine == "healthConnect") {
          // Health Connect reports steps and the time range directly; trackedFromTime is set to
          // startTime and isAccurate to true.
          HealthConnectEngine.queryTodaySteps(context, { steps, startTime, endTime ->
            val result = StepCountResult(
              steps,
              startTime,
              endTime,
              "android",
              "healthConnect",
              "healthConnect",
              strategy,
              null,
              null,
              null,
              startTime,
              true,
              "Health Connect"
            )
            dlog("getTodayStepCount:hc-success", result)
            completeGetTodayStepCount(options, result)
          }, { errorCode, msg ->
            dlog("getTodayStepCount:hc-error", _uO("errorCode" to errorCode, "message" to msg))
            // Health Connect errors keep the engine's own code, while sensor errors are always
            // reported as 9011007.
            failGetTodayStepCount(options, errorCode, msg)
          })
        } else {
          StepCounterNative.queryTodayStepCount(context, { raw ->
            val result = parseStepCountResult(raw, strategy)
            dlog("getTodayStepCount:sensor-success", result)
            completeGetTodayStepCount(options, result)
          }, { msg ->
            dlog("getTodayStepCount:sensor-error", _uO("message" to msg))
            failGetTodayStepCount(options, 9011007, msg)
          })
        }
      } catch (e: Throwable) {
        dlog("getTodayStepCount:exception", e)
        // Only a synchronous throw from either engine call lands here; later errors arrive through
        // the callbacks.
        failGetTodayStepCount(options, 9011007, "query today step count failed")
      }
    }
  }

}

/**
 * 获取步数区间总量
 * - Android 暂不支持区间查询：时间范围无效时返回 9011011，否则返回 9011012
 * @param options 查询参数
 */
val getStepCountRange: (GetStepCountRangeOptions) -> Unit = { options ->
  dlog("getStepCountRange:unsupported", _uO("startTime" to options.startTime, "endTime" to options.endTime))
  if (isInvalidTimeRange(options.startTime, options.endTime)) {
    // Every call fails: the range is validated only to choose between 9011011 and 9011012, and
    // strategy is never read.
    failGetStepCountRange(options, 9011011)
  } else {
    failGetStepCountRange(options, 9011012, "Android step count range query is not supported yet")
  }

}

// ============ 实时监听 API ============

/**
 * 开始实时计步更新（仅 sensor 引擎）
 * - healthConnect 不支持实时流式数据
 * - 内部自动做错误回调封装，开发者无需手动 try/catch
 * @param options 监听参数
 * @returns StepCounterTask 任务对象
 */
fun startStepCountUpdates(options: StartStepCountUpdatesOptions): StepCounterTask {
  val context = getAppContextOrNull()
  // Built before any check so every early return still hands back a task with stop; its stop picks
  // the stopUpdates overload by whether the context exists.
  val task = StepCounterTaskImpl(stopFn = {
    try {
      if (context != null) {
        StepCounterNative.stopUpdates(context)
      } else {
        StepCounterNative.stopUpdates()
      }
    } catch (_: Throwable) {}
  })

  if (context == null) {
    // Errors here go only to fail; this options type has no complete callback in
    // startStepCountUpdatesByJs.
    val err = StepCounterFailImpl(errCode = 9011008, message = "app context is unavailable")
    safeInvoke(options.fail, err)
    return task
  }

  val strategy = normalizeStrategy(options.strategy)
  val notificationStyle = normalizeNotificationStyle(options.notificationStyle)
  val auth = getAuthorizationStatusForStrategy(strategy, "updates")

  // Both branches fail with 9011002 and the same message.
  if (!auth.isSupported || auth.resolvedEngine == null) {
    val err = StepCounterFailImpl(errCode = 9011002, message = "requested engine is not available for real-time updates")
    safeInvoke(options.fail, err)
    return task
  } else if (auth.resolvedEngine != "sensor") {
    val err = StepCounterFailImpl(errCode = 9011002, message = "requested engine is not available for real-time updates")
    safeInvoke(options.fail, err)
    return task
  } else if (auth.permissionRequired && auth.status != "authorized") {
    val err = StepCounterFailImpl(errCode = 9011003)
    safeInvoke(options.fail, err)
    return task
  }

  // A null emitCurrent is passed to the native start as true.
  val emitCurrent = options.emitCurrent ?: true
  try {
    StepCounterNative.startUpdates(context, emitCurrent, notificationStyle, { rawChange ->
      val change = parseStepCountChange(rawChange, strategy)
      dlog("startStepCountUpdates:change", change)
      // onChange is called directly rather than through safeInvoke, so a throw from it is not
      // caught in this code.
      options.onChange(change)
    }, { msg ->
      dlog("startStepCountUpdates:error", _uO("message" to msg))
      val err = StepCounterFailImpl(errCode = 9011006, message = msg)
      safeInvoke(options.fail, err)
    })
  } catch (e: Throwable) {
    dlog("startStepCountUpdates:exception", e)
    // A failed start still falls through to return a task below, so callers can call stop on it.
    val err = StepCounterFailImpl(errCode = 9011006, message = "failed to start updates")
    safeInvoke(options.fail, err)
  }

  // The early task above is replaced here, so a successful start returns a second task. Its stop
  // always passes the non-null context, while the early task also handles a null context.
  return StepCounterTaskImpl(stopFn = {
    try {
      StepCounterNative.stopUpdates(context)
      dlog("startStepCountUpdates:stop")
    } catch (e: Throwable) {
      dlog("startStepCountUpdates:stop-error", e)
    }
  })
}

// ============ 系统跳转 API ============

/**
 * 跳转到应用系统设置页
 */
val openAppSettings: () -> Unit = {
  val context = getAppContextOrNull()
  if (context != null) {
    // With no context the call does nothing and reports nothing.
    try {
      StepCounterNative.openAppSettings(context)
    } catch (e: Throwable) {
      dlog("openAppSettings:error", e)
    }
  }
}

/**
 * 跳转到通知设置页
 */
val openNotificationSettings: () -> Unit = {
  val context = getAppContextOrNull()
  if (context != null) {
    // Same as openAppSettings: with no context the call silently does nothing.
    try {
      StepCounterNative.openNotificationSettings(context)
    } catch (e: Throwable) {
      dlog("openNotificationSettings:error", e)
    }
  }
}

/**
 * The ByJs functions are bridge entry points that forward to the typed functions without adding
 * logic, apart from adapting callbacks.
 */
fun setLogEnabledByJs(enabled: Boolean) {
  setLogEnabled(enabled)
}

fun isLogEnabledByJs(): Boolean {
  return isLogEnabled()
}

fun isStepCounterSupportedByJs(): Boolean {
  return isStepCounterSupported()
}

fun getAvailableEnginesByJs(): CounterEngineList {
  return getAvailableEngines()
}

fun getAuthorizationStatusByJs(): StepCounterAuthorizationResult {
  return getAuthorizationStatus()
}

fun requestAuthorizationByJs(options: RequestAuthorizationOptionsJSONObject) {
  // Each optional JS callback is wrapped in a non-null lambda that skips an absent callback
  // through ?.invoke, so safeInvoke's null check never triggers for these options.
  requestAuthorization(
    RequestAuthorizationOptions(
      strategy = options.strategy,
      success = { result -> options.success?.invoke(result) },
      fail = { fail -> options.fail?.invoke(fail) },
      complete = { res -> options.complete?.invoke(res) }
    )
  )
}

fun getTodayStepCountByJs(options: GetTodayStepCountOptionsJSONObject) {
  getTodayStepCount(
    GetTodayStepCountOptions(
      strategy = options.strategy,
      success = { result -> options.success?.invoke(result) },
      fail = { fail -> options.fail?.invoke(fail) },
      complete = { res -> options.complete?.invoke(res) }
    )
  )
}

fun getStepCountRangeByJs(options: GetStepCountRangeOptionsJSONObject) {
  // strategy is forwarded, although getStepCountRange never reads it.
  getStepCountRange(
    GetStepCountRangeOptions(
      startTime = options.startTime,
      endTime = options.endTime,
      strategy = options.strategy,
      success = { result -> options.success?.invoke(result) },
      fail = { fail -> options.fail?.invoke(fail) },
      complete = { res -> options.complete?.invoke(res) }
    )
  )
}

fun startStepCountUpdatesByJs(options: StartStepCountUpdatesOptionsJSONObject): Int {
  // onChange is invoked without a null check, while fail stays optional.
  val task = startStepCountUpdates(
    StartStepCountUpdatesOptions(
      strategy = options.strategy,
      emitCurrent = options.emitCurrent,
      notificationStyle = options.notificationStyle,
      onChange = { change -> options.onChange.invoke(change) },
      fail = { fail -> options.fail?.invoke(fail) }
    )
  )
  // The task is wrapped in a proxy and registered with the bridge, and the Int handle returned is
  // what JS holds to reach the task's stop later.
  return UTSBridge.registerJavaScriptClassInstance(StepCounterTaskByJsProxy(task))
}

fun openAppSettingsByJs() {
  openAppSettings()
}

fun openNotificationSettingsByJs() {
  openNotificationSettings()
}
