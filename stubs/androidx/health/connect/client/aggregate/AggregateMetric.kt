// Stand-in for androidx.health.connect:connect-client (Google's Android repository, not reached here).
package androidx.health.connect.client.aggregate

import androidx.health.connect.client.records.StepsRecord

/**
 * Here the metric computes its value in the app over step records; real Health Connect aggregates
 * in its service.
 */
class AggregateMetric<T : Any> internal constructor(internal val aggregate: (List<StepsRecord>) -> T?)

class AggregationResult internal constructor(private val values: Map<AggregateMetric<*>, Any?>) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(metric: AggregateMetric<T>): T? = values[metric] as T?
}
