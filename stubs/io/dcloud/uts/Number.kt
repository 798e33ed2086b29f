// Stand-in for the uni-app x host runtime (io.dcloud.uts), which the app that loads this plug-in supplies.
package io.dcloud.uts

// The script side's number arithmetic on kotlin.Number, by value as in JavaScript.

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = toDouble() + 1

fun Number.isNaN(): Boolean = java.lang.Double.isNaN(toDouble())

fun Number.isFinite(): Boolean = java.lang.Double.isFinite(toDouble())

fun Number.numberEquals(other: Number): Boolean = toDouble() == other.toDouble()

/** A whole number in the given radix (42 gives "42"); anything else as its own text. */
fun Any.toString(radix: Number): String {
    if (this is Number && isFinite() && toDouble() % 1 == 0.0) return java.lang.Long.toString(toLong(), radix.toInt())
    return toString()
}
