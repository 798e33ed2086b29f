// Stand-in for the uni-app x host runtime (io.dcloud.uts), which the app that loads this plug-in supplies.
package io.dcloud.uts

/** Base of the plug-in's option and result types; JSON.stringify writes its fields. */
open class UTSObject
