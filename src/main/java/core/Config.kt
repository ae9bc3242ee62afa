package core

/** Behaviour switches of the model. */
object Config {
    /** Home's landscape follows the geo location. */
    @JvmField var useGeoLandscapeForHome = false
}
