package m6

/** A piece of work to run later. */
fun interface Action {
    fun run()
}
