// Stand-in for androidx.activity (Google's Android repository, not reached here).
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent

/** Turns an input into the intent that starts the activity which answers it. */
abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
}
