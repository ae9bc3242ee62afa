package rs.lib.mp.task

/** The task base under its short name. */
typealias Task = Task2
