// Stand-in for the uni-app x host runtime (io.dcloud.uts), which the app that loads this plug-in supplies.
package io.dcloud.uts

/** Keeps the instances handed to the script side under integer handles. */
object UTSBridge {
    private val instances = HashMap<Int, Any>()
    private var nextHandle = 0

    fun registerJavaScriptClassInstance(instance: Any): Int {
        nextHandle++
        instances[nextHandle] = instance
        return nextHandle
    }

    /** How the host's script bridge reaches an instance by its handle. */
    fun getJavaScriptClassInstance(handle: Int): Any? = instances[handle]
}
