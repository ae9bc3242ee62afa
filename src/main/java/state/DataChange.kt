package state

/** A change of the photo editor's data work: [inProgress] while it runs, false once it has ended. */
class DataChange(@JvmField val inProgress: Boolean)
