// Stand-in for androidx.health.connect:connect-client (Google's Android repository, not reached here).
package androidx.health.connect.client.permission

import kotlin.reflect.KClass

class HealthPermission private constructor() {
    companion object {
        /** StepsRecord gives android.permission.health.READ_STEPS. */
        fun getReadPermission(recordType: KClass<*>): String =
            "android.permission.health.READ_" + recordType.java.simpleName.removeSuffix("Record").uppercase()
    }
}
