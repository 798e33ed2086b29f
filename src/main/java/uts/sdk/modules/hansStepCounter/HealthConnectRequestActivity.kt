/*
 * Asks the user to grant Health Connect read access to step records and reports the outcome
 * through the shared callback. onCreate builds the request intent from the permission contract and
 * starts it with code 22002. onActivityResult then asks the client which permissions are granted,
 * passes true only if step read is among them, and finishes the activity. Any exception, or
 * another request code, reports false.
 */
package uts.sdk.modules.hansStepCounter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HealthConnectRequestActivity : Activity() {
    companion object {
        /**
         * Static and shared, so only one permission request can be in flight; onDestroy clears it
         * after each use, but not when the activity is only recreated.
         */
        var callback: ((Boolean) -> Unit)? = null
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated while the permission screen shows: its result comes back to this instance.
        if (savedInstanceState != null) return
        
        try {
            HealthConnectClient.getOrCreate(this)
            // The same one-permission set is rebuilt in onActivityResult, so both places must stay
            // in step for the containsAll check to mean what was asked.
            val permissions = setOf(HealthPermission.getReadPermission(StepsRecord::class))
            val contract = PermissionController.createRequestPermissionResultContract()
            val requestIntent = contract.createIntent(this, permissions)
            
            // 使用标准 startActivityForResult 但拦截结果
            @Suppress("DEPRECATION")
            startActivityForResult(requestIntent, 22002)
        } catch(e: Exception) {
            HealthConnectRequestActivity.callback?.invoke(false)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 22002) {
            val scope = CoroutineScope(Dispatchers.Main)
            scope.launch {
                try {
                    val client = HealthConnectClient.getOrCreate(this@HealthConnectRequestActivity)
                    val permissions = setOf(HealthPermission.getReadPermission(StepsRecord::class))
                    // resultCode and data are ignored and the granted set is read back from the
                    // client, so closing the screen without choosing still reports true if step
                    // read was granted earlier.
                    val granted = client.permissionController.getGrantedPermissions()
                    HealthConnectRequestActivity.callback?.invoke(granted.containsAll(permissions))
                } catch(e: Exception) {
                    HealthConnectRequestActivity.callback?.invoke(false)
                } finally {
                    // Runs after either the callback or the error path, so the activity closes
                    // once the coroutine ends.
                    finish()
                }
            }
        } else {
            HealthConnectRequestActivity.callback?.invoke(false)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 此时回调可能已经执行过，清理引用
        if (!isChangingConfigurations) HealthConnectRequestActivity.callback = null
    }
}
