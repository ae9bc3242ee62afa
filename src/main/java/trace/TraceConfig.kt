package trace

/** Method tracing of the start (debug builds). */
object TraceConfig {
    var enabled = false
}
