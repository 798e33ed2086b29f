// Stand-in for androidx.health.connect:connect-client (Google's Android repository, not reached here).
package androidx.health.connect.client.records

import androidx.health.connect.client.aggregate.AggregateMetric
import java.time.Instant

/** Steps taken over a span of time. */
class StepsRecord(val count: Long, val startTime: Instant, val endTime: Instant) {
    companion object {
        /** The sum of the counts; null when there are no records. */
        val COUNT_TOTAL = AggregateMetric { records -> records.takeIf { it.isNotEmpty() }?.sumOf { it.count } }
    }
}
