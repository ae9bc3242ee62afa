/*
 * Stores a build targets; StoreUtil chooses its rate-page address from this.
 */
package yo.lib.mp.model

enum class Store { PLAY_STORE, BETA, HUAWEI, AMAZON }
