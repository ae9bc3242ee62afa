package app.core

/** Kept for what older versions of the host expected to find at start. */
class LegacyHelper
