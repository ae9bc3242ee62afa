package text

/** Null-safe string equality. */
fun isEqual(a: String?, b: String?) = a == b
