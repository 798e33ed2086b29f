// Stand-in for the uni-app x host runtime (io.dcloud.uts), which the app that loads this plug-in supplies.
package io.dcloud.uts

/** Marks a field that the script side always receives with a value. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class JsonNotNull
