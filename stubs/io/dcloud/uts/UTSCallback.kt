// Stand-in for the uni-app x host runtime (io.dcloud.uts), which the app that loads this plug-in supplies.
package io.dcloud.uts

/** A function that the script side passes in. */
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}
