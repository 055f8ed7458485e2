/*
 * Decides whether a remote version string is newer than the local one by comparing their numeric
 * components in order.
 */
package ru.lannerel.journalteacher.data

// Numeric components of a version string; non-numeric pieces are skipped.
private fun versionParts(v: String?): List<Int> {
    return (v ?: "")
        .trim()
        .split('.', '-', ' ')
        .mapNotNull { it.toIntOrNull() }
}

fun isNewerVersion(remote: String?, local: String?): Boolean {
    val r = versionParts(remote)
    val l = versionParts(local)
    // A remote string with no numeric parts is never treated as newer.
    if (r.isEmpty()) return false
    // Missing components count as zero, so 1.2 equals 1.2.0, and 1.10 beats 1.9 because 10 > 9.
    val m = maxOf(r.size, l.size)
    for (i in 0 until m) {
        val a = r.getOrElse(i) { 0 }
        val b = l.getOrElse(i) { 0 }
        if (a != b) return a > b
    }
    return false
}
