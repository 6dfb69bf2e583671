package unnamed

/** The text made safe inside a single-quoted (or double-quoted) JavaScript string. */
fun String.escapeJs(): String = buildString {
    // U+2028 and U+2029 end a line in older JavaScript engines, so they are escaped like \n.
    for (c in this@escapeJs) {
        when (c) {
            '\\' -> append("\\\\")
            '\'' -> append("\\'")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\u2028' -> append("\\u2028")
            '\u2029' -> append("\\u2029")
            else -> append(c)
        }
    }
}
