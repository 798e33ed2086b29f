/*
 * Finishes itself during onCreate, so opening it shows no screen of its own.
 */
package uts.sdk.modules.hansStepCounter

import android.os.Bundle
import androidx.activity.ComponentActivity

/**
 * 用于处理 Health Connect 权限说明/隐私声明的 Activity。
 */
class HealthConnectRationaleActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 当前版本暂不提供独立的隐私说明页面，直接关闭自己。
        finish()
    }
}
