// Stand-in for androidx.health.connect:connect-client (Google's Android repository, not reached here),
// playing the device's Health Connect: the provider's install state, its permissions and its step store.
package androidx.health.connect.client

import android.content.Context
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import java.util.WeakHashMap

class HealthConnectClient private constructor(context: Context) {
    private val records = stores.getOrPut(context.applicationContext) { mutableListOf() }

    val permissionController = PermissionController(context.applicationContext)

    /** Keeps the records in this device's store. */
    suspend fun insertRecords(records: List<StepsRecord>) {
        this.records.addAll(records)
    }

    /** Each metric over the stored records that lie wholly inside the request's time range. */
    suspend fun aggregate(request: AggregateRequest): AggregationResult {
        val range = request.timeRangeFilter
        val inRange = records.filter { it.startTime >= range.startTime && it.endTime <= range.endTime }
        return AggregationResult(request.metrics.associateWith { it.aggregate(inRange) })
    }

    companion object {
        const val SDK_UNAVAILABLE = 1
        const val SDK_AVAILABLE = 3

        private val stores = WeakHashMap<Context, MutableList<StepsRecord>>()

        /** Available when the provider's package is installed. */
        fun getSdkStatus(context: Context, providerPackageName: String): Int = try {
            context.packageManager.getPackageInfo(providerPackageName, 0)
            SDK_AVAILABLE
        } catch (e: Exception) {
            SDK_UNAVAILABLE
        }

        fun getOrCreate(context: Context, providerPackageName: String = "com.google.android.apps.healthdata"): HealthConnectClient {
            check(getSdkStatus(context, providerPackageName) == SDK_AVAILABLE) { "Health Connect is not available" }
            return HealthConnectClient(context)
        }
    }
}
