// Stand-in for androidx.health.connect:connect-client (Google's Android repository, not reached here),
// playing the device's Health Connect permissions.
package androidx.health.connect.client

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract

class PermissionController internal constructor(private val context: Context) {
    /** The Health Connect permissions that the app declares and holds. */
    suspend fun getGrantedPermissions(): Set<String> {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        return (info.requestedPermissions ?: emptyArray()).filter {
            it.startsWith("android.permission.health.") &&
                context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }.toSet()
    }

    companion object {
        const val ACTION_REQUEST_PERMISSIONS = "androidx.health.ACTION_REQUEST_PERMISSIONS"
        const val EXTRA_PERMISSIONS = "androidx.health.EXTRA_PERMISSIONS"

        /** Opens Health Connect's permission screen on the asked permissions. */
        fun createRequestPermissionResultContract(
            providerPackageName: String = "com.google.android.apps.healthdata"
        ): ActivityResultContract<Set<String>, Set<String>> = object : ActivityResultContract<Set<String>, Set<String>>() {
            override fun createIntent(context: Context, input: Set<String>): Intent =
                Intent(ACTION_REQUEST_PERMISSIONS)
                    .setPackage(providerPackageName)
                    .putExtra(EXTRA_PERMISSIONS, input.toTypedArray())
        }
    }
}
