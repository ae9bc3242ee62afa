package m6

import platform.Platform

/** The main thread, as a holder of its [Platform.threadController]. */
val mainThread: Platform?
    get() = Platform
