package callback

/** Receives one value. */
fun interface Callback<T> {
    fun call(value: T)
}
