// Stand-in for androidx.activity (Google's Android repository, not reached here): a plain Activity.
package androidx.activity

import android.app.Activity

open class ComponentActivity : Activity()
