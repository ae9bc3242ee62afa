package util

/** A float range, under its short name. */
typealias Range = math.FloatRange
