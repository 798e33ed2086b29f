/*
 * Wraps Health Connect for the step counter: it checks whether the SDK is available, checks or
 * requests read permission for steps, and totals today's steps. The asynchronous methods each
 * launch on a new main-thread scope and report through callbacks. The aggregate read inside them
 * moves to the IO dispatcher. Permission prompts go through HealthConnectRequestActivity, which
 * receives a one-shot callback stored in a field on that class. queryTodaySteps checks
 * availability and the granted read permission itself, so a missing prerequisite reaches onError
 * instead of throwing.
 */
package uts.sdk.modules.hansStepCounter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class HealthConnectEngine {

    companion object {
        private const val TAG = "hans-step-counter-hc"

        @JvmStatic
        fun isAvailable(context: Context): Boolean {
            // Only SDK_AVAILABLE counts as available; every other status, such as a provider that
            // is missing or needs an update, yields false.
            return HealthConnectClient.getSdkStatus(context, "com.google.android.apps.healthdata") ==
                    HealthConnectClient.SDK_AVAILABLE
        }

        @JvmStatic
        fun getSdkStatus(context: Context): Int {
            // Returns the raw status so callers can tell apart the unavailable cases that
            // isAvailable collapses to false.
            return HealthConnectClient.getSdkStatus(context, "com.google.android.apps.healthdata")
        }

        @JvmStatic
        fun checkPermissions(context: Context): Boolean {
            if (!isAvailable(context)) return false

            return try {
                val client = HealthConnectClient.getOrCreate(context)
                val permissions = setOf(
                    HealthPermission.getReadPermission(StepsRecord::class)
                )
                // runBlocking blocks the calling thread until the granted set arrives, which makes
                // this a synchronous check. Any exception, including one from client creation,
                // yields false.
                runBlocking { client.permissionController.getGrantedPermissions().containsAll(permissions) }
            } catch (e: Exception) {
                false
            }
        }

        @JvmStatic
        fun requestPermissions(
            context: Context,
            activity: Activity,
            callback: (Boolean) -> Unit
        ) {
            if (!isAvailable(context)) {
                callback(false)
                return
            }

            // A new scope is made on each call and no reference to it is kept, so the launched
            // work cannot be cancelled from outside. Callbacks run on the main thread.
            val scope = CoroutineScope(Dispatchers.Main)
            scope.launch {
                try {
                    val client = HealthConnectClient.getOrCreate(context)
                    val permissions = setOf(
                        HealthPermission.getReadPermission(StepsRecord::class)
                    )

                    val granted = client.permissionController.getGrantedPermissions()
                    // If the permission is already granted, this reports true at once and does not
                    // start the request activity.
                    if (granted.containsAll(permissions)) {
                        callback(true)
                        return@launch
                    }

                    // The request activity reports the result once, then the callback is cleared
                    HealthConnectRequestActivity.callback = { isGranted ->
                        callback(isGranted)
                        HealthConnectRequestActivity.callback = null
                    }

                    val intent = Intent(context, HealthConnectRequestActivity::class.java)
                    // The activity is started from the given Activity rather than the context, so
                    // no new-task flag is needed. The result arrives later through the callback
                    // set above.
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to request Health Connect permissions", e)
                    // Also covers failures to start the activity, which then report false.
                    callback(false)
                }
            }
        }

        @JvmStatic
        fun queryTodaySteps(
            context: Context,
            onSuccess: (steps: Int, startTime: Long, endTime: Long) -> Unit,
            onError: (code: Int, message: String) -> Unit
        ) {
            if (!isAvailable(context)) {
                onError(9011009, "Health Connect is not available on this device")
                return
            }

            val scope = CoroutineScope(Dispatchers.Main)
            scope.launch {
                try {
                    val client = HealthConnectClient.getOrCreate(context)
                    val requiredPermissions = setOf(
                        HealthPermission.getReadPermission(StepsRecord::class)
                    )

                    val granted = client.permissionController.getGrantedPermissions()
                    // A missing read permission is reported as an error, not as zero steps.
                    if (!granted.containsAll(requiredPermissions)) {
                        onError(9011010, "Health Connect permission denied")
                        return@launch
                    }

                    val steps = fetchStepsRaw(client)
                    val now = System.currentTimeMillis()
                    val startOfDay = getStartOfDayMillis(now)

                    // now is read after the aggregate has finished, so the reported range ends at
                    // or slightly after the end of the range that was queried.
                    onSuccess(steps, startOfDay, now)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to query Health Connect steps", e)
                    // Falls back to a fixed message when the exception carries none.
                    onError(9011007, e.message ?: "Failed to query Health Connect steps")
                }
            }
        }

        private suspend fun fetchStepsRaw(client: HealthConnectClient): Int {
            // withContext runs the aggregate on the IO dispatcher, so the main-thread coroutine
            // only suspends while waiting for it.
            return withContext(Dispatchers.IO) {
                val now = Instant.now()
                // ZonedDateTime.now() uses the system default zone, as getStartOfDayMillis does,
                // so both reach the same local midnight on the same day.
                val startOfDay = ZonedDateTime.now()
                    .truncatedTo(ChronoUnit.DAYS)
                    .toInstant()

                val aggregateResult = client.aggregate(
                    AggregateRequest(
                        metrics = setOf(StepsRecord.COUNT_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(startOfDay, now)
                    )
                )

                // COUNT_TOTAL is a Long. A null result, meaning no data in range, becomes 0, and
                // toInt keeps only the low 32 bits.
                aggregateResult[StepsRecord.COUNT_TOTAL]?.toInt() ?: 0
            }
        }

        /**
         * Example: a timestamp at 14:30 local time maps to 00:00 of the same local day, returned
         * as epoch milliseconds.
         */
        private fun getStartOfDayMillis(timestamp: Long): Long {
            return ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(timestamp),
                ZoneId.systemDefault()
            ).truncatedTo(ChronoUnit.DAYS)
                .toInstant()
                .toEpochMilli()
        }
    }
}
