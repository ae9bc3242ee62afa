/*
 * Two editions the program can run as: FREE and UNLIMITED.
 */
package yo.lib.mp.model

enum class Edition { FREE, UNLIMITED }
