package locators

/** Where a picture is read from. */
abstract class Locator

/** A picture file: an absolute path, or a path among the app's assets. */
class PathLocator(@JvmField val path: String) : Locator() {
    override fun toString() = path
}
