package rs.lib.mp.pixi

/** The stage under the name part of the callers use. */
typealias UiStage = Stage
